/*
 * Generates all migration reports for the runner's connection by delegating to PostgresqlMigrate.
 */
package oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions;

import oracle.dbtools.raptor.migration.core.MigrateCmdExecutor;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;

public class PostgresqlReportCmd implements MigrateCmdExecutor {

  private final PostgresqlMigrate migrate;
  
  public PostgresqlReportCmd(RunSQLclCommand runSQLcl)
  {
    // No source connection is needed, so the one-argument constructor is used.
    migrate = new PostgresqlMigrate(runSQLcl);
  }

  public void execute()
  {
    migrate.generateReports();
  }

  
}
