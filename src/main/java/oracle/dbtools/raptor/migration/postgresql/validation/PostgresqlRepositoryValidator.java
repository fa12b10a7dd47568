/*
 * Reports what is missing from a PostgreSQL migration repository on the command's connection.
 * validateMigrationPostgreSQLRepository runs the inherited core check and two PostgreSQL checks.
 * Each PostgreSQL check runs a named validation query whose result rows are the missing objects.
 * Any such rows are joined into a reason message passed to invalid.
 */
package oracle.dbtools.raptor.migration.postgresql.validation;

import java.text.MessageFormat;

import oracle.dbtools.raptor.migration.core.MigrationMessages;
import oracle.dbtools.raptor.migration.core.query.MigrationRepositoryValidationQueries;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.Strings;
import oracle.dbtools.raptor.migration.core.validation.MigrationRepositoryValidator;

public class PostgresqlRepositoryValidator extends MigrationRepositoryValidator {
	public PostgresqlRepositoryValidator(RunSQLclCommand runSQLcl) {
		setRunSQLcl(runSQLcl);
		// The validation queries run on the connection held by the command wrapper.
		setConnection(runSQLcl.getConnection());
	}
	
	public boolean validateMigrationPostgreSQLRepository() {
		// The single & evaluates all three checks, so each one reports its own problems even after
		// another has failed.
		if (validateMigrationCoreRepository() & validateMigrationPostgreSQLRepositoryStagingTables() & validateMigrationPostgreSQLRepositoryPackages() ) {
			return true;
		} 
		return false;
	}

	public boolean validateMigrationPostgreSQLRepositoryStagingTables() {
		String[] missedStagingTables = getSqlExecuteOutput(
				MigrationRepositoryValidationQueries.getValidationQuery(
						getConnection(),"getPostgreSQLStagingTables"));
		// An empty result means nothing is missing. Rows A and B give "A" and "B", each followed
		// by Strings.NEW_LINE, formatted into SQLMIG_1011.
		if( missedStagingTables.length > 0 ){
			String errorStr = "";
			for( int i = 0; i < missedStagingTables.length; i++ ){
				errorStr += missedStagingTables[i] + Strings.NEW_LINE;
			}
			invalid(MessageFormat.format(MigrationMessages.getString("SQLMIG_1011_REASON"),errorStr),
			        MigrationMessages.getString("SQLMIG_1011_SOLUTION"));
			return false;
		}
		return true;
	}	

	public boolean validateMigrationPostgreSQLRepositoryPackages() {
		String[] missedPackages = getSqlExecuteOutput(
				MigrationRepositoryValidationQueries.getValidationQuery(
						getConnection(),"getPostgreSQLPackages"));
		// This follows the same pattern as the staging-table check, reported under SQLMIG_1012.
		if( missedPackages.length > 0 ){
			String errorStr = "";
			for( int i = 0; i < missedPackages.length; i++ ){
				errorStr += missedPackages[i] + Strings.NEW_LINE;
			}
			invalid(MessageFormat.format(MigrationMessages.getString("SQLMIG_1012_REASON"),errorStr),
			        MigrationMessages.getString("SQLMIG_1012_SOLUTION"));
			return false;
		}
		return true;
	}
}
