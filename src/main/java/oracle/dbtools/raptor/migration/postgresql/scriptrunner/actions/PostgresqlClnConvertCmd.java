/*
 * Command whose execute calls migrateClearConvert on a PostgresqlMigrate built from the SQLcl
 * runner alone, with no JDBC connection string.
 */
package oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions;

import oracle.dbtools.raptor.migration.core.MigrateCmdExecutor;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;

public class PostgresqlClnConvertCmd implements MigrateCmdExecutor {

	private final PostgresqlMigrate migrate;

	public PostgresqlClnConvertCmd(RunSQLclCommand runSQLcl) {

		this.migrate  = new PostgresqlMigrate(runSQLcl);
	}

	@Override
	public void execute() {

		migrate.migrateClearConvert();

	}


}
