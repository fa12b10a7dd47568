/*
 * Runs the conversion step of a PostgreSQL migration through the SQLcl command runner. runConvert
 * fills the convert script with the quoted project name, the quoted source database and the
 * unquoted capture version, then runs it. It then marks conversion successful and writes a status
 * row through validateAndSetConvertStatus. Any exception on that path is printed, logged and
 * turned into a failed convert status rather than thrown again.
 */
package oracle.dbtools.raptor.migration.postgresql;

import oracle.dbtools.raptor.migration.core.MigrateConvert;
import oracle.dbtools.raptor.migration.core.status.MigrationStatus;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.StringUtils;
import oracle.dbtools.raptor.migration.core.utils.Strings;
import oracle.dbtools.util.Logger;

public class PostgresqlConvert implements MigrateConvert {

    private static final Class<?> clazz = PostgresqlConvert.class;
    private RunSQLclCommand m_runSQLclCommand;

    public PostgresqlConvert(RunSQLclCommand runSQLcl) {
        m_runSQLclCommand = runSQLcl;

    }

    @Override
    public void runConvert() {
        try {
            // Example: with the constants as defined, $projectName$ gets POSTGRESQL_PROJECT and
            // $sourceDatabase$ gets POSTGRESQL, each after addSingleQuotes, and $captureVersion$
            // gets the bare number 1.
            String convertScript = PostgresqlSqlScripts.EXECUTE_CONVERT.replace("$projectName$", StringUtils.addSingleQuotes(PostgresqlConstants.projectName)).replace("$sourceDatabase$",
                                                                                                                                                                  StringUtils.addSingleQuotes(PostgresqlConstants.sourceDatabase)).replace("$captureVersion$",
                                                                                                                                                                                                                                           Integer.toString(PostgresqlConstants.captureVersion));
            m_runSQLclCommand.runScript(convertScript);

            // Success is set before the status row is written, so a later failure still reaches
            // the catch, which sets convert failed.
            MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setConvertStatusSuccess();
            validateAndSetConvertStatus();
            m_runSQLclCommand.writeOut(PostgresqlMessages.getString("CONVERT_COMPLETED") + Strings.NEW_LINE);
            m_runSQLclCommand.writeOut("Current Status -> " + MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus() + Strings.NEW_LINE_2);
        } catch (Exception e) {
            m_runSQLclCommand.writeOut(Strings.NEW_LINE + PostgresqlMessages.getString("CONVERT_FAILED") + Strings.NEW_LINE + e.getMessage() + Strings.NEW_LINE);
            Logger.severe(clazz, "Convert Failed", e);
            MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setConvertStatusFailed();
        }

    }

    /**
     * Writes a fixed SUCCESS status with an empty message into the convert status script. Unlike
     * the capture status, it carries no type.
     */
    private void validateAndSetConvertStatus() {
        String convert_status = "SUCCESS";
        String convert_message = "";

        String sqlScript =
            PostgresqlSqlScripts.SET_CONVERT_STATUS.replace("$Status$", StringUtils.addSingleQuotes(convert_status)).replace("$Message$",
                                                                                                                                                            StringUtils.addSingleQuotes(convert_message));

        m_runSQLclCommand.runScript(sqlScript);
    }

}
