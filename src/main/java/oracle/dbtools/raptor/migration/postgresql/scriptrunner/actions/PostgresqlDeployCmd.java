/*
 * Command that, when executed, passes ACTION.DEPLOY to migrateOnAction on a PostgresqlMigrate
 * built once from the SQLcl runner and JDBC connection string.
 */
package oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions;

import oracle.dbtools.raptor.migration.core.MigrateCmdExecutor;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;

public class PostgresqlDeployCmd implements MigrateCmdExecutor {

	private final PostgresqlMigrate migrate;

	private final ACTION action;

	public PostgresqlDeployCmd (RunSQLclCommand runSQLcl, String jdbc_conn) {

		this.migrate  = new PostgresqlMigrate(runSQLcl, jdbc_conn);

		this.action = ACTION.DEPLOY;
	}

	@Override
	public void execute() {

		// The action is fixed at construction.
		migrate.migrateOnAction(action);

	}

}
