package oracle.dbtools.raptor.migration.postgresql.status;

import oracle.dbtools.raptor.migration.core.query.MigrationRepositoryValidationQueries;
import oracle.dbtools.raptor.migration.core.status.MigrationStatus;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.Strings;
import oracle.dbtools.raptor.migration.postgresql.PostgresqlMessages;
import oracle.dbtools.raptor.migration.postgresql.validation.PostgresqlRepositoryValidator;

/**
 * Reports the state of the PostgreSQL migration repository through the connection of the running
 * command.
 */
public class PostgresqlStatus extends MigrationStatus {
	private RunSQLclCommand m_runSQLclCommand;	
	public PostgresqlStatus(RunSQLclCommand runSQLcl) {
		m_runSQLclCommand = runSQLcl;
	}
	
	@Override
	public String runStatus() {
		//Get the validation query for the PostgreSQL
		String query = MigrationRepositoryValidationQueries.getValidationQuery(m_runSQLclCommand.getConnection(),"getPostgreSQLMigrationRepositoryExists");
		//Check if the user has access to the migration repository
		String return_val = getInstance(m_runSQLclCommand.getConnection()).getMigrationRepositoryStatus(query);
		
		// Any value other than these three prints nothing and is returned unchanged.
		switch(return_val) {
			//If validated query shows existing migration repository get current status
			case "SUCCESS":
				String status = getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus();
				// A null status falls back to the message that the repository exists.
				if (status==null) {
					m_runSQLclCommand.writeOut(PostgresqlMessages.getString("CURRENT_STATUS")+PostgresqlMessages.getString("SUCCESS_POSTGRESQL_MIGRATION_REPOSITORY")+Strings.NEW_LINE);
				} else {
					m_runSQLclCommand.writeOut(PostgresqlMessages.getString("CURRENT_STATUS")+status+Strings.NEW_LINE);
				}	
				break;
			//If validated query does not shows migration repository show required SQL to install.
			case "INSTALL":
				m_runSQLclCommand.writeOut(PostgresqlMessages.getString("CURRENT_STATUS")+PostgresqlMessages.getString("NO_POSTGRESQL_MIGRATION_REPOSITORY")+Strings.NEW_LINE);
				m_runSQLclCommand.writeOut(PostgresqlMessages.getString("INSTALL_MIGRATION_REPOSITORY")+Strings.NEW_LINE);
				break;
			//If validation failed report what is missing in the migration repository
			case "FAILED":
				// The validator writes the details of what is missing. Its boolean result is
				// ignored, and "FAILED" is still returned.
				PostgresqlRepositoryValidator postgresRepositoryValidator = new PostgresqlRepositoryValidator(m_runSQLclCommand);
				postgresRepositoryValidator.validateMigrationPostgreSQLRepository();
				break;
		}
		return return_val;
	}

}
