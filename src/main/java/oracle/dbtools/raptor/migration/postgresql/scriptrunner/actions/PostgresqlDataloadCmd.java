/*
 * Command that, when executed, passes ACTION.DATAMOVE to migrateOnAction. The PostgresqlMigrate is
 * built with or without a JDBC connection string, depending on the constructor used.
 */
package oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions;

import oracle.dbtools.raptor.migration.core.MigrateCmdExecutor;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;

public class PostgresqlDataloadCmd implements MigrateCmdExecutor {

	private final PostgresqlMigrate migrate;

	private final ACTION action;

	public PostgresqlDataloadCmd(RunSQLclCommand runSQLcl, String jdbc_conn) {

		this.migrate  = new PostgresqlMigrate(runSQLcl, jdbc_conn);

		this.action = ACTION.DATAMOVE;
	}

	/**
	 * Same action as the other constructor, but the migrator gets no connection string.
	 */
	public PostgresqlDataloadCmd(RunSQLclCommand runSQLcl) {

		this.migrate  = new PostgresqlMigrate(runSQLcl);

		this.action = ACTION.DATAMOVE;
	}

	@Override
	public void execute() {

		migrate.migrateOnAction(action);

	}

}
