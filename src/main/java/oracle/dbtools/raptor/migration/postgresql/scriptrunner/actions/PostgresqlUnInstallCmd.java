/*
 * Uninstalls the migration repository through PostgresqlMigrate, with no status check before
 * removal.
 */
package oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions;

import oracle.dbtools.raptor.migration.core.MigrateCmdExecutor;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;

public class PostgresqlUnInstallCmd implements MigrateCmdExecutor {

  private final PostgresqlMigrate migrate;
  
  public PostgresqlUnInstallCmd(RunSQLclCommand runSQLcl)
  {
    migrate = new PostgresqlMigrate(runSQLcl);
  }
  
  /**
   * @see oracle.dbtools.raptor.migration.core.MigrateCmdExecutor#execute()
   */
  public void execute()
  {
    // Called directly, since migrateOnAction has no uninstall case.
    migrate.migrateUninstall();
  }

}
