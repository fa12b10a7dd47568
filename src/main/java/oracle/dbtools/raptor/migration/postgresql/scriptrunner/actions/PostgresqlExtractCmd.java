/*
 * Command that, when executed, passes ACTION.EXTRACT to migrateOnAction on a PostgresqlMigrate
 * built from the SQLcl runner alone, with no JDBC connection string.
 */
package oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions;

import oracle.dbtools.raptor.migration.core.MigrateCmdExecutor;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;

public class PostgresqlExtractCmd implements MigrateCmdExecutor {

	private final PostgresqlMigrate migrate;

	private final ACTION action;

	public PostgresqlExtractCmd(RunSQLclCommand runSQLcl) {

		this.migrate  = new PostgresqlMigrate(runSQLcl);
		this.action = ACTION.EXTRACT;
	}

	@Override
	public void execute() {

		migrate.migrateOnAction(action);

	}

}
