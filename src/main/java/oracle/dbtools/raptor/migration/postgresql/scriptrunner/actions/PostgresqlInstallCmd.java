/*
 * Command whose execute calls migrateInstall on a PostgresqlMigrate built from the SQLcl runner
 * alone, with no JDBC connection string.
 */
package oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions;

import oracle.dbtools.raptor.migration.core.MigrateCmdExecutor;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;

public class PostgresqlInstallCmd implements MigrateCmdExecutor {

	private final PostgresqlMigrate migrate;

	public PostgresqlInstallCmd(RunSQLclCommand runSQLcl) {

		this.migrate  = new PostgresqlMigrate(runSQLcl);
	}

	@Override
	public void execute() {

		migrate.migrateInstall();

	}


}
