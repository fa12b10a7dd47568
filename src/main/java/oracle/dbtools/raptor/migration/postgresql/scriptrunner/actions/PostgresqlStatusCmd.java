/*
 * Prints the migration status by delegating to PostgresqlMigrate. It calls migrateStatus directly,
 * since migrateOnAction has no status case.
 */
package oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions;

import oracle.dbtools.raptor.migration.core.MigrateCmdExecutor;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;

public class PostgresqlStatusCmd implements MigrateCmdExecutor
{
  private final PostgresqlMigrate migrate;
  
  public PostgresqlStatusCmd(RunSQLclCommand runSQLcl)
  {
    migrate = new PostgresqlMigrate(runSQLcl);
  }

  public void execute()
  {
    migrate.migrateStatus();
  }
}
