/*
 * Command that, when executed, passes ACTION.ALL to migrateOnAction on a PostgresqlMigrate built
 * once from the SQLcl runner and JDBC connection string.
 */
package oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions;

import oracle.dbtools.raptor.migration.core.MigrateCmdExecutor;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;

public class PostgresqlAllCmd implements MigrateCmdExecutor {

	private final PostgresqlMigrate migrate;

	private final ACTION action;

	public PostgresqlAllCmd(RunSQLclCommand runSQLcl, String jdbc_conn) {

		// Built in the constructor, so repeated execute calls reuse the same migrator.
		this.migrate  = new PostgresqlMigrate(runSQLcl, jdbc_conn);
		this.action = ACTION.ALL;

	}

	@Override
	public void execute() {

		migrate.migrateOnAction(action);

	}


}
