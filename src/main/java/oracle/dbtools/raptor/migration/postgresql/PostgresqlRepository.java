/*
 * Installs, removes and clears the migration repository in the connected database by sending SQL
 * text, PL/SQL blocks and packaged script files through one shared RunSQLclCommand. Every method
 * takes its statements from PostgresqlSqlScripts. Most failures are caught and written to the
 * command's output rather than thrown, so a run carries on past a bad statement.
 */
package oracle.dbtools.raptor.migration.postgresql;

import java.net.URL;

import oracle.dbtools.raptor.migration.core.status.MigrationStatus;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.Strings;

public class PostgresqlRepository {

  private RunSQLclCommand m_runSQLclCommand;

  public PostgresqlRepository(RunSQLclCommand runSQLcl) {
    m_runSQLclCommand = runSQLcl;
  }

  public void installRepository() {
    String filestr;
    URL url;
    // Server output and feedback are switched off before any script runs, so the install does not
    // echo per-statement feedback.
    m_runSQLclCommand.runScript(PostgresqlSqlScripts.SERVEROUTPUT_OFF);
    m_runSQLclCommand.runScript(PostgresqlSqlScripts.FEEDBACK_OFF);
    for (int i = 0; i < PostgresqlSqlScripts.createCoreRepos.size(); i++) {
      filestr = PostgresqlSqlScripts.createCoreRepos.get(i);
      // Index 1 of each list is an inline PL/SQL block, not a resource path, so it is sent as
      // text. It must follow index 0 because it calls the package that entry compiles. It runs
      // outside the try, so an exception here ends the install.
      if (i == 1) {
        m_runSQLclCommand.runScript(filestr);
      } else {
        // Every other entry is a classpath path. A missing resource gives a null URL; the failing
        // openStream is caught, its message is written out, and the loop moves to the next entry.
        url = getClass().getClassLoader().getResource(filestr);
        try {
          m_runSQLclCommand.runScript(url.openStream());
        } catch (Exception e) {
          m_runSQLclCommand.writeOut(e.getMessage() + Strings.NEW_LINE_2);
        }
      }
    }
    // Runs after the whole core list and follows the same index-1 rule.
    for (int i = 0; i < PostgresqlSqlScripts.createPostgresObjects.size(); i++) {
      filestr = PostgresqlSqlScripts.createPostgresObjects.get(i);
      if (i == 1) {
        m_runSQLclCommand.runScript(filestr);
      } else {
        url = getClass().getClassLoader().getResource(filestr);
        try {
          m_runSQLclCommand.runScript(url.openStream());
        } catch (Exception e) {
          m_runSQLclCommand.writeOut(e.getMessage() + Strings.NEW_LINE_2);
        }
      }
    }
  }

  public void uninstallRepository() {
    // Each statement has its own try, so one failing drop, such as an object that does not exist,
    // does not stop the rest.
    for (String str : PostgresqlSqlScripts.dropRepos) {
      try {
        m_runSQLclCommand.runScript(str);
      } catch (Exception e) {
        m_runSQLclCommand.writeOut(e.getMessage() + Strings.NEW_LINE_2);
      }
    }
  }

  public void clearRepository() {
    try {
      // Both truncates share one try, so a failure in the stage truncate skips the repository
      // truncate.
      m_runSQLclCommand.runScript(PostgresqlSqlScripts.EXECUTE_TRUNCATE_STAGE_TABLES);
      m_runSQLclCommand.runScript(PostgresqlSqlScripts.EXECUTE_TRUNCATE_REPOSITORY_TABLES);
    } catch (Exception e) {
      m_runSQLclCommand.writeOut(e.getMessage() + Strings.NEW_LINE_2);
    }
  }

  public void clearConvertData() {
    try {
      m_runSQLclCommand.runScript(PostgresqlSqlScripts.EXECUTE_DELETE_CONVERTED_GENERATED_METADATA);
      // The convert status is marked cleared only if the delete did not throw.
      MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setConvertStatusCleared();
    } catch (Exception e) {
      m_runSQLclCommand.writeOut(e.getMessage() + Strings.NEW_LINE_2);
    }
  }

  public void clearGenerateData() {
    try {
      m_runSQLclCommand.runScript(PostgresqlSqlScripts.EXECUTE_DELETE_GENERATED_METADATA);
      MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setGenerateStatusCleared();
    } catch (Exception e) {
      m_runSQLclCommand.writeOut(e.getMessage() + Strings.NEW_LINE_2);
    }
  }

}
