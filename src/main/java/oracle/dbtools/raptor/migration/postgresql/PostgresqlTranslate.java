/*
 * Runs the PostgreSQL translate step. It fills the translate template from PostgresqlConstants and
 * executes it, then records success both in the session's MigrationStatus and, through the reports
 * package, in the repository. Finally it prints a completion message and the current status.
 */
package oracle.dbtools.raptor.migration.postgresql;

import oracle.dbtools.raptor.migration.core.status.MigrationStatus;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.StringUtils;
import oracle.dbtools.raptor.migration.core.utils.Strings;

public class PostgresqlTranslate {

    private RunSQLclCommand m_runSQLclCommand;

    public PostgresqlTranslate(RunSQLclCommand runSQLcl) {
        m_runSQLclCommand = runSQLcl;
    }

    public void runTranslate() {
        // Names pass through StringUtils.addSingleQuotes, but the version goes in as a bare
        // number; a capture version of 2 ends the call with ,2).
        String translateScript = PostgresqlSqlScripts.EXECUTE_TRANSLATE
                .replace("$projectName$", StringUtils.addSingleQuotes(PostgresqlConstants.projectName))
                .replace("$sourceDatabase$", StringUtils.addSingleQuotes(PostgresqlConstants.sourceDatabase))
                .replace("$captureVersion$", Integer.toString(PostgresqlConstants.captureVersion));
        m_runSQLclCommand.runScript(translateScript);
        // Success is recorded without checking the outcome of runScript, and before validation
        // writes the same status to the repository.
        MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setTranslateStatusSuccess();
        // Intermediate Validation
        validateAndSetTranslateStatus();
        m_runSQLclCommand.writeOut(Strings.NEW_LINE + PostgresqlMessages.getString("TRANSLATE_COMPLETED") + Strings.NEW_LINE);
        m_runSQLclCommand.writeOut("Current Status -> " + MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus() + Strings.NEW_LINE_2);
    }

    private void validateAndSetTranslateStatus() {
        // The status is fixed at SUCCESS with an empty message, so the PL/SQL status call always
        // receives those two values.
        String translate_status = "SUCCESS";
        String translate_message = "";
        String sqlScript = PostgresqlSqlScripts.SET_TRANSLATE_STATUS
                .replace("$Status$", StringUtils.addSingleQuotes(translate_status))
                .replace("$Message$", StringUtils.addSingleQuotes(translate_message));
        m_runSQLclCommand.runScript(sqlScript);
    }

}
