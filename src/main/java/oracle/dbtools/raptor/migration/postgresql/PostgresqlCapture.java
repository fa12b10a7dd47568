/*
 * Drives the metadata capture step of a PostgreSQL migration by running SQL scripts through the
 * SQLcl command runner. Online capture empties the stage tables and runs bridge commands fetched
 * from the database, with the connection string and schema list filled in, and then runs the
 * capture script. Offline capture reads CAPTURE_TYPE from the shared context and picks one of
 * three loaders: staged scripts, or external tables reading local files or files first copied over
 * SSH. Each loader then runs the same capture script. Every path ends either by setting capture
 * success and writing a status row, or by catching the exception and marking capture failed.
 */
package oracle.dbtools.raptor.migration.postgresql;

import java.io.File;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskAdapter;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskEvent;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskManager;
import oracle.dbtools.raptor.migration.core.MigrateCapture;
import oracle.dbtools.raptor.migration.core.MigrationRunnerContext;
import oracle.dbtools.raptor.migration.core.status.MigrationStatus;
import oracle.dbtools.raptor.migration.core.utils.MigrateSqlQueryExecution;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.StringUtils;
import oracle.dbtools.raptor.migration.core.utils.Strings;
import oracle.dbtools.raptor.migration.postgresql.query.PostgresqlQueries;
import oracle.dbtools.transfer.TransferManager;
import oracle.dbtools.transfer.file.FileSet;
import oracle.dbtools.transfer.location.Location;
import oracle.dbtools.transfer.location.SshLocation;
import oracle.dbtools.transfer.task.TransferTask;
import oracle.dbtools.util.Logger;

public class PostgresqlCapture implements MigrateCapture {

    /**
     * Class passed to Logger.severe as the source in the catch blocks.
     */
    private static final Class<?> clazz = PostgresqlCapture.class;
    /**
     * Set false before each transfer and true by either listener callback. It is volatile so the
     * polling loop in fileTransferMetadata sees a write made by the listener, which may run on
     * another thread.
     */
    private volatile boolean taskDone = false;
    /**
     * Holds the throwable from a failed transfer. It is cleared before each transfer and, once the
     * wait ends, thrown again wrapped in an Exception.
     */
    private volatile Throwable transferFailure;
    private RunSQLclCommand m_runSQLclCommand;
    private String m_jdbcConn;

    private String m_sourceSelectedSchemas;
    /**
     * Picks the capture type text written by validateAndSetCaptureStatus. runCapture sets it true
     * and runOfflineCapture sets it false, so an offline method called directly keeps the earlier
     * value, which is true by default.
     */
    private boolean isOnlineCapture = true;

    /**
     * Shared context entries, looked up once at construction, and read for the capture type,
     * directories, delimiters and SSH settings.
     */
    private Map<String, String> m_migrationContextMap;

    /**
     * Online form: jdbcConn is the text that, wrapped by addDoubleQuotes, replaces the connection
     * placeholder in every bridge command.
     */
    public PostgresqlCapture(RunSQLclCommand runSQLcl, String jdbcConn) {
        m_runSQLclCommand = runSQLcl;
        m_jdbcConn = jdbcConn;
        m_migrationContextMap = MigrationRunnerContext.getInstance().getMigrationContextMap();
    }

    /**
     * Offline form: no connection string is kept.
     */
    public PostgresqlCapture(RunSQLclCommand runSQLcl) {
        m_runSQLclCommand = runSQLcl;
        m_jdbcConn = null;
        m_migrationContextMap = MigrationRunnerContext.getInstance().getMigrationContextMap();
    }

    /**
     * Keeps only the command runner; the path and map arguments are not stored.
     */
    public PostgresqlCapture(RunSQLclCommand runSQLcl, Path pathDir, HashMap<String, String> stgTabletoFile) {
        m_runSQLclCommand = runSQLcl;
    }

    @Override
    public void runCapture() {
        isOnlineCapture = true;
        try {
            // Empties the stage tables first. truncateCaptureStageTables returns true
            // unconditionally, so the bridge commands run whenever it does not throw.
            if (truncateCaptureStageTables()) {
                String[] bridgeCommands = getOnlinePostgresqlBridgeCommands();

                // Built once before the loop, because every command gets the same schema list.
                String sourceSchemaList = getSourceSelectedSchemas();
                for (int count = 0; count < bridgeCommands.length; count++) {

                    // replaceFirst and replaceAll treat their first arguments as regex; the
                    // placeholders hold no metacharacters. The replacements are quoted, so a '$' or
                    // '\' in the connection string or a schema name is copied as it is. Only the
                    // first connection placeholder is replaced, but every schema placeholder is.
                    // Example: <SCHEMA_ARRAY> becomes 'public','sales'.
                    String bridgeCommand =
                        bridgeCommands[count].replaceFirst(PostgresqlConstants.postgresqlJdbcConnection, Matcher.quoteReplacement(getJdbcConnectString())).replaceAll(PostgresqlConstants.postgresqlSchemaArray, Matcher.quoteReplacement(sourceSchemaList)).trim();
                    m_runSQLclCommand.runScript(bridgeCommand);
                }
            }
            // The capture script runs only after every bridge command has been run, in array
            // order.
            runOnlinePostgresqlCapture();
            // Success is set before the status row is written, so a failure in
            // validateAndSetCaptureStatus or in the output still reaches the catch, which then
            // sets capture failed.
            MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setCaptureStatusSuccess();
            validateAndSetCaptureStatus();
            m_runSQLclCommand.writeOut(PostgresqlMessages.getString("CAPTURE_COMPLETED") + Strings.NEW_LINE);
            m_runSQLclCommand.writeOut("Current Status -> " + MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus() + Strings.NEW_LINE_2);

        } catch (Exception e) {
            // Any exception from the truncate, bridge, capture or status steps ends here: the
            // message is printed, the stack is logged, the status is marked failed, and nothing is
            // thrown again.
            m_runSQLclCommand.writeOut(Strings.NEW_LINE + PostgresqlMessages.getString("CAPTURE_FAILED") + Strings.NEW_LINE + e.getMessage() + Strings.NEW_LINE);
            Logger.severe(clazz, "Capture Failed", e);
            MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setCaptureStatusFailed();
        }

    }

    @Override
    public void runOfflineCapture() {
        isOnlineCapture = false;
        try {
            // Turns SQLcl feedback off for the scripts that follow in this session.
            m_runSQLclCommand.runScript("SET FEEDBACK OFF");
            // A null entry makes the string switch throw NullPointerException, which the catch
            // below turns into a failed capture.
            String captureType = m_migrationContextMap.get("CAPTURE_TYPE");

            switch (captureType) {
            case "offline_loader":
                offlineLoaderCapture();
                break;
            case "offline_external_table_local":
                offlineExternalTableCaptureLocal();
                break;
            case "offline_external_table_remote":
                offlineExternalTableCaptureRemote();
                break;
            default:
                System.out.println("no match");
                // An unknown type goes through the same catch, and the message includes the type
                // text.
                throw new IllegalArgumentException("CAPTURE_TYPE " + captureType);
            }
        } catch (Exception e) {
            m_runSQLclCommand.writeOut(Strings.NEW_LINE + PostgresqlMessages.getString("CAPTURE_FAILED") + Strings.NEW_LINE + e.getMessage() + Strings.NEW_LINE);
            Logger.severe(clazz, "Capture Failed", e);
            MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setCaptureStatusFailed();
        }

    }

    /**
     * Loader capture changes SQLcl's working directory to the metadata directory, runs each
     * offline script with its own commit, and then runs the capture script.
     */
    public void offlineLoaderCapture() {
        String metadata_directory = m_migrationContextMap.get("METADATA_DIRECTORY");
        try {
            if (truncateCaptureStageTables()) {

                // Surrounding single quotes are removed from the context value before it is passed
                // to cd.
                m_runSQLclCommand.runScript("cd " + StringUtils.trimSingleQuotes(metadata_directory));

                for (String script : PostgresqlSqlScripts.offlineCapture) {
                    // Each script has its own try, so a failing script is printed and skipped and
                    // the rest still run. Its commit is skipped as well, since the exception comes
                    // before it.
                    try {

                        m_runSQLclCommand.writeOut(script + Strings.NEW_LINE);
                        m_runSQLclCommand.runScript(script);
                        m_runSQLclCommand.runScript("commit");
                    } catch (Exception e) {
                        m_runSQLclCommand.writeOut(e.getMessage() + Strings.NEW_LINE_2);
                    }
                }
                // The final commit covers anything the loop left uncommitted, such as work from a
                // script whose own commit was skipped.
                m_runSQLclCommand.runScript("commit");
                runOnlinePostgresqlCapture();
                MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setCaptureStatusSuccess();
                validateAndSetCaptureStatus();
                m_runSQLclCommand.writeOut(PostgresqlMessages.getString("CAPTURE_COMPLETED") + Strings.NEW_LINE);
                m_runSQLclCommand.writeOut("Current Status -> " + MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus() + Strings.NEW_LINE_2);

            }
        } catch (Exception e) {
            m_runSQLclCommand.writeOut(Strings.NEW_LINE + PostgresqlMessages.getString("CAPTURE_FAILED") + Strings.NEW_LINE + e.getMessage() + Strings.NEW_LINE);
            Logger.severe(clazz, "Capture Failed", e);
            MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setCaptureStatusFailed();
        }
    }

    /**
     * Data files are copied over SSH to the remote directory first, then the external-table script
     * reads them there. A missing context entry makes trim() throw before the try block, so the
     * caller's catch marks capture failed.
     */
    public void offlineExternalTableCaptureRemote() {

        String target_path = m_migrationContextMap.get("EXTERNAL_TABLE_CAPTURE_REMOTEDIR").trim();
        String field_delimiter = m_migrationContextMap.get("FIELD_DELIMITER").trim();
        String record_delimiter = m_migrationContextMap.get("RECORD_DELIMITER").trim();

        // Same external-table script as the local path, but pointed at the remote directory the
        // files are copied to. The directory and both delimiters each go through addSingleQuotes
        // before they replace their placeholders.
        String sqlscript = PostgresqlSqlScripts.EXTERNAL_TABLE_CAPTURE.replace("$oracleDirectory$",
                                                                               StringUtils.addSingleQuotes(target_path)).replace("$record_delimiter$",
                                                                                                                                 StringUtils.addSingleQuotes(record_delimiter)).replace("$fieldDelimiter$",
                                                                                                                                                                                        StringUtils.addSingleQuotes(field_delimiter));
        try {
            if (truncateCaptureStageTables()) {
                // The copy has to finish before the script runs. A failed copy throws, so the
                // script and the capture are not run.
                fileTransferMetadata();
                m_runSQLclCommand.runScript(sqlscript);
                runOnlinePostgresqlCapture();
                MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setCaptureStatusSuccess();
                validateAndSetCaptureStatus();
                m_runSQLclCommand.writeOut(PostgresqlMessages.getString("CAPTURE_COMPLETED") + Strings.NEW_LINE);
                m_runSQLclCommand.writeOut("Current Status -> " + MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus() + Strings.NEW_LINE_2);

            }
        } catch (Exception e) {
            m_runSQLclCommand.writeOut(Strings.NEW_LINE + PostgresqlMessages.getString("CAPTURE_FAILED") + Strings.NEW_LINE + e.getMessage() + Strings.NEW_LINE);
            Logger.severe(clazz, "Capture Failed", e);
            MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setCaptureStatusFailed();
        }
    }

    /**
     * External tables read the data files where they are, in the local metadata directory, so no
     * copy is made. Otherwise this follows the remote path step for step.
     */
    public void offlineExternalTableCaptureLocal() {

        // Values are trimmed outside the try, so a missing entry throws NullPointerException to
        // runOfflineCapture's catch.
        String metadata_directory = m_migrationContextMap.get("METADATA_DIRECTORY").trim();
        String field_delimiter = m_migrationContextMap.get("FIELD_DELIMITER").trim();
        String record_delimiter = m_migrationContextMap.get("RECORD_DELIMITER").trim();

        String sqlscript = PostgresqlSqlScripts.EXTERNAL_TABLE_CAPTURE.replace("$oracleDirectory$",
                                                                               StringUtils.addSingleQuotes(metadata_directory)).replace("$record_delimiter$",
                                                                                                                                        StringUtils.addSingleQuotes(record_delimiter)).replace("$fieldDelimiter$",
                                                                                                                                                                                               StringUtils.addSingleQuotes(field_delimiter));
        try {
            if (truncateCaptureStageTables()) {
                m_runSQLclCommand.runScript(sqlscript);
                runOnlinePostgresqlCapture();
                MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setCaptureStatusSuccess();
                validateAndSetCaptureStatus();
                m_runSQLclCommand.writeOut(PostgresqlMessages.getString("CAPTURE_COMPLETED") + Strings.NEW_LINE);
                m_runSQLclCommand.writeOut("Current Status -> " + MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus() + Strings.NEW_LINE_2);

            }
        } catch (Exception e) {
            m_runSQLclCommand.writeOut(Strings.NEW_LINE + PostgresqlMessages.getString("CAPTURE_FAILED") + Strings.NEW_LINE + e.getMessage() + Strings.NEW_LINE);
            Logger.severe(clazz, "Capture Failed", e);
            MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setCaptureStatusFailed();
        }
    }

    private String[] getOnlinePostgresqlBridgeCommands() throws SQLException {
        // PL/SQL function call whose result MigrateSqlQueryExecution turns into the command array.
        String onlineBridgeCommand = "{call ? := POSTGRESQL_CAPTURE.getOnlinePostgresqlBridgeCommands}";
        return MigrateSqlQueryExecution.getOnlinePostgresqlBridgeCommands(onlineBridgeCommand, m_runSQLclCommand.getConnection());
    }

    /**
     * Empties the capture stage tables before any load, so rows from an earlier capture do not mix
     * with this one. It returns true unconditionally.
     */
    private boolean truncateCaptureStageTables() {
        m_runSQLclCommand.runScript(PostgresqlSqlScripts.EXECUTE_TRUNCATE_STAGE_TABLES);
        return true;
    }

    public String runOnlinePostgresqlCapture() throws SQLRecoverableException, SQLException {
        // The project name and description each go through addSingleQuotes and replace their
        // placeholders. The method always returns null.
        String captureScript = PostgresqlSqlScripts.EXECUTE_CAPTURE.replace("$projectName$", StringUtils.addSingleQuotes(PostgresqlConstants.projectName)).replace("$projectDescription$",
                                                                                                                                                                 StringUtils.addSingleQuotes(PostgresqlConstants.projectDescription));
        m_runSQLclCommand.runScript(captureScript);
        return null;
    }

    private String getSourceSelectedSchemas() {
        // Every schema name returned by the getAllPostgresqlSchemaNames query is used. The joined
        // list is stored in m_sourceSelectedSchemas and returned.
        String schemaQuery = PostgresqlQueries.getPostgresqlQuery(m_runSQLclCommand.getConnection(), "getAllPostgresqlSchemaNames");

        PostgresqlQueryExecution.getInstance();
        String[] schemaList = PostgresqlQueryExecution.getPostgresqlSchemaNames(schemaQuery);
        setSourceSelectedSchemas(schemaList);
        return m_sourceSelectedSchemas;
    }

    private String getJdbcConnectString() {
        // Wraps the connection string with addDoubleQuotes before it replaces the placeholder.
        return StringUtils.addDoubleQuotes(m_jdbcConn);
    }

    /**
     * Joins names as a quoted, comma-separated list: {"public","sales"} gives 'public','sales'. An
     * empty array gives an empty string. Single quotes in names are doubled.
     */
    private void setSourceSelectedSchemas(String[] sourceSelectedSchemas) {
        StringBuilder strBuilder = new StringBuilder();
        for (String schemaName : sourceSelectedSchemas) {
            if (strBuilder.length() > 0) {
                strBuilder.append(',');
            }
            strBuilder.append("'").append(schemaName.replace("'", "''")).append("'");
        }
        m_sourceSelectedSchemas = strBuilder.toString();

    }

    /**
     * Copies the .txt files from the metadata directory to the remote directory over SSH. It
     * blocks, polling every 250 ms, until the listener reports finished or failed. A failed
     * transfer is reported and thrown, so the capture does not go on.
     */
    private void fileTransferMetadata() throws Exception {
        // Paths, host, port and credentials all come from the shared context map.
        String source_path = m_migrationContextMap.get("METADATA_DIRECTORY");
        String ssh_username = m_migrationContextMap.get("SSH_USERNAME");
        // Only the password is trimmed, and a missing password entry throws NullPointerException
        // here.
        String ssh_password = m_migrationContextMap.get("SSH_PASSWORD").trim();
        String ssh_hostname = m_migrationContextMap.get("SSH_HOSTNAME");
        String ssh_port = m_migrationContextMap.get("SSH_PORT");
        String target_path = m_migrationContextMap.get("EXTERNAL_TABLE_CAPTURE_REMOTEDIR");

        // Files are listed before the connection is opened, so a missing directory fails before
        // any SSH work.
        ArrayList<String> allDataFilesNames = getAllDataFilesNames(source_path);
        // Reset before the task starts, so a value left by an earlier transfer cannot end the wait
        // at once.
        taskDone = false;
        transferFailure = null;
        // The port entry must be a decimal integer; otherwise parseInt throws
        // NumberFormatException and the capture fails.
        SshLocation sshLocation = new SshLocation(ssh_hostname, Integer.parseInt(ssh_port), ssh_username, null);

        sshLocation.setPassword(ssh_password);
        // Connects before the task is created, so a connection error throws out of this method.
        sshLocation.connect();

        FileSet dataFiles = new FileSet(Location.getLocal(), allDataFilesNames);
        // The source is the list of absolute local paths; the task copies them to target_path on
        // the SSH location in no-GUI mode.
        TransferTask t = TransferManager.INSTANCE.createTransferTask("DataPumpExportFileTransferTask", IRaptorTaskRunMode.NO_GUI, dataFiles, sshLocation, target_path);
        // Both callbacks set taskDone, so the wait ends on success or failure. Only taskFailed
        // records the cause and prints the failure message.
        t.getDescriptor().addListener(new RaptorTaskAdapter() {
            @Override
            public void taskFailed(RaptorTaskEvent event) {
                Logger.severe(getClass(), event.getThrowable());
                transferFailure = event.getThrowable();
                taskDone = true;
                m_runSQLclCommand.writeOut(Strings.NEW_LINE + PostgresqlMessages.getString("DATAFILE_TRANSFER_TASK_FAILED") + Strings.NEW_LINE);
            }

            @Override
            public void taskFinished(RaptorTaskEvent event) {
                taskDone = true;
            }
        });
        // The task is queued with the task manager, and this method returns only after the loop
        // below sees taskDone.
        RaptorTaskManager.getInstance().addTask(t);

        // wait till the datafile transfer task is done
        try {
            // The wait has no time limit; it ends only when a callback sets taskDone.
            while (!taskDone) {
                Thread.sleep(250);
            }
        } catch (Throwable e) {

        }
        // Checked after the wait, so a failure recorded by taskFailed stops the capture while
        // keeping its message and cause.
        if (transferFailure != null) {
            throw new Exception(transferFailure.getMessage(), transferFailure);
        }
    }

    /**
     * Returns absolute paths of regular files whose text after the last '.' is "txt", ignoring
     * case, so "T1.TXT" is included. A name with no dot is compared whole, so a file named "txt"
     * also matches. A missing directory makes listFiles return null; the loop's exception is
     * reported and thrown again, so nothing is transferred.
     */
    private ArrayList<String> getAllDataFilesNames(String location) {
        ArrayList<String> allFileNames = new ArrayList<String>();
        try {
            // Trimmed and made absolute, so a relative context value resolves against the process
            // working directory and every added path is absolute.
            File folder = new File(location.trim()).getAbsoluteFile();
            String temp = "";
            for (File fileEntry : folder.listFiles()) {
                // Only regular files are considered; subdirectories are skipped even when their
                // names end in .txt.
                if (!fileEntry.isDirectory() && fileEntry.isFile()) {
                    temp = fileEntry.getName();
                    if (temp.substring(temp.lastIndexOf('.') + 1, temp.length()).toLowerCase().equals("txt")) {
                        allFileNames.add(folder.getAbsolutePath() + File.separator + fileEntry.getName());
                    }
                }
            }
        } catch (Exception e) {
            m_runSQLclCommand.writeOut(Strings.NEW_LINE + "FAILED File Transfer" + Strings.NEW_LINE);
            e.printStackTrace();
            throw e;
        }
        return allFileNames;
    }

    /**
     * Always reports SUCCESS with an empty message. runCapture and each offline capture path call
     * this after setting success; isOnlineCapture picks the online or offline type sent.
     */
    private void validateAndSetCaptureStatus() {
        String capture_status = "SUCCESS";
        String capture_message = "";
        String capture_type;
        if (isOnlineCapture) {
            capture_type = "Online Metadata Capture";
        } else {
            capture_type = "Offline Metadata Capture";
        }

        // Example: an offline run fills $CaptureType$ with Offline Metadata Capture and $Status$
        // with SUCCESS, each after addSingleQuotes.
        String sqlScript = PostgresqlSqlScripts.SET_CAPTURE_STATUS.replace("$CaptureType$", StringUtils.addSingleQuotes(capture_type)).replace("$Status$",
                                                                                                                                                                                        StringUtils.addSingleQuotes(capture_status)).replace("$Message$",
                                                                                                                                                                                                                                             StringUtils.addSingleQuotes(capture_message));
        m_runSQLclCommand.runScript(sqlScript);

    }

}
