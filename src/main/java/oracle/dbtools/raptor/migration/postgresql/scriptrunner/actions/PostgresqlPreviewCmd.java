/*
 * Runs the preview action through PostgresqlMigrate, which needs the source connection passed in
 * here.
 */
package oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions;

import oracle.dbtools.raptor.migration.core.MigrateCmdExecutor;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;

public class PostgresqlPreviewCmd implements MigrateCmdExecutor
{
  private final PostgresqlMigrate migrate;
  private final ACTION action;
  
  public PostgresqlPreviewCmd(RunSQLclCommand runSQLcl, String jdbc_conn)
  {
    this.migrate = new PostgresqlMigrate(runSQLcl, jdbc_conn);
    this.action = ACTION.PREVIEW;
  }
  
  /**
   * Goes through migrateOnAction, which also records PREVIEW as the current action.
   */
  public void execute() {
    migrate.migrateOnAction(action);
  }

}
