/*
 * Runs the translate action. Translate may first chain back through convert and capture, so the
 * source connection is kept for an online capture.
 */
package oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions;

import oracle.dbtools.raptor.migration.core.MigrateCmdExecutor;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;

public class PostgresqlTranslateCmd implements MigrateCmdExecutor {

  private final PostgresqlMigrate migrate;
  private final ACTION action;
  
  public PostgresqlTranslateCmd(RunSQLclCommand runSQLcl, String jdbc_conn)
  {
    migrate = new PostgresqlMigrate(runSQLcl, jdbc_conn);
    this.action = ACTION.TRANSLATE;
  }
  
  public void execute()
  {
    migrate.migrateOnAction(action);
  }

}
