package oracle.dbtools.raptor.migration.postgresql.scriptrunner.commands;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.migration.core.MigrateCmdExecutor;
import oracle.dbtools.raptor.migration.core.MigrationRunnerContext;
import oracle.dbtools.raptor.migration.core.scriptrunner.MigrateCmdParser;
import oracle.dbtools.raptor.migration.core.utils.MigrateUtils;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlAllCmd;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlCaptureCmd;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlCleanCmd;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlClnConvertCmd;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlClnGenerateCmd;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlConvertCmd;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlDataloadCmd;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlDeployCmd;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlExtractCmd;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlGenerateCmd;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlInstallCmd;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlPreviewCmd;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlReportCmd;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlStatusCmd;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlTranslateCmd;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions.PostgresqlUnInstallCmd;
import oracle.dbtools.raptor.migration.postgresql.validation.PostgresqlConnectionValidator;
import oracle.dbtools.raptor.migration.postgresql.validation.PostgresqlRepositoryValidator;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Adds the PostgreSQL source to the inherited command parser. The state it changes lives in
 * inherited members: m_migrationContextMap, m_runSQLclCommand and the return type read through
 * getReturnType.
 */
public class PostgreSQLCmdParser extends MigrateCmdParser {

    /**
     * Canonical source name stored under SOURCE_DATABASE and compared after upper-casing text
     * found in the command. Only the full spelling equals it, so an abbreviation such as postgres
     * never sets the key.
     */
    private static final String SOURCEDB = "POSTGRESQL";
    /**
     * Platform line separator appended to each traceFlow message.
     */
    private static final String LS = System.getProperty("line.separator");
    /**
     * Case-insensitive source name: postgres, postgresq or postgresql. Java tries the alternatives
     * left to right and backtracks, so under matches() the longer spellings are still reached when
     * a shorter one leaves text over.
     */
    private static final String POSTGRESQL = "(?i:(?:postgres|postgresq|postgresql))";
    /**
     * Connection argument with no whitespace. Group 1 is the whole argument; groups 2 to 7 are
     * user, password, the literal lowercase postgresql, host, port and database, and
     * getBridgeCommand relies on that numbering. The groups are greedy, so u/a/b@jdbc:... gives
     * user u/a and password b. Inside a larger pattern these group numbers shift.
     */
    private static final String PGSQLJDBCCON_STR =
            "(([^\\s]+)/([^\\s]+)@jdbc:(postgresql)://([^\\s]+):(\\d+)/([^\\s]+))";
    /**
     * The verb mig(?:|r|ra|rat|rate) accepts mig, migr, migra, migrat or migrate. After it comes a
     * prefix of install from ins or of uninstall from uni, then the source name, e.g. migrate inst
     * postgres; under matches() nothing may follow.
     */
    private static final String MIGINSTUN =
            "(?i:mig(?:|r|ra|rat|rate))\\s+(?:(?i:ins(?:|t|ta|tal|tall))|(?i:uni(?:|n|ns|nst|nsta|nstal|nstall)))\\s+" + POSTGRESQL;
    private static final String MIGALL = "(?i:mig(?:|r|ra|rat|rate))\\s+" + PGSQLJDBCCON_STR;

    /**
     * Capture from either a local directory or a connection. A Unix directory is / alone or
     * segments made of a slash, any one character, then letters, digits, underscore or hyphen, so
     * each segment has at least two characters. A Windows directory is an optional drive letter,
     * then backslash segments and an optional trailing backslash.
     */
    private static final String MIGCAPT =
        "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:capt(?:|u|ur|ure))\\s+" +
                "(?:((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))|" +
                "(([^\\s]+)/([^\\s]+)@jdbc:(postgresql)://([^\\s]+):(\\d+)/([^\\s]+)))";
    /**
     * Convert with an optional connection; group 1 includes the whitespace before it.
     */
    private static final String MIGCONV =
        "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:conv(?:|e|er|ert))(\\s+"+ PGSQLJDBCCON_STR +")?";
    /**
     * Translate with an optional connection; the suffix group has no empty alternative, so the
     * verb must be spelled translate in full.
     */
    private static final String MIGTRAN =
            "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:trans(?:late))(\\s+" + PGSQLJDBCCON_STR + ")?";

    /**
     * Generate with an optional output directory followed by an optional connection, in that
     * order.
     */
    private static final String MIGGNRT =
        "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:gen(?:|e|er|era|erat|erate))" +
                    "(\\s+((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?)))?" +
                    "(\\s+" + PGSQLJDBCCON_STR + ")?";

    /**
     * Deploy, same shape as generate: optional directory, then optional connection.
     */
    private static final String MIGDPLY =
        "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:dep(?:|l|lo|loy))" +
                    "(\\s+((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?)))?" +
                    "(\\s+" + PGSQLJDBCCON_STR + ")?";

    /**
     * Online dataload; the connection is required, so a dataload naming only a directory falls
     * through to the offline branches.
     */
    private static final String MIGDTLD =
    "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:data(?:|l|lo|loa|load))(\\s+" + PGSQLJDBCCON_STR + ")";

    /**
     * Report of a named phase (capture, convert, generate, deploy or dataload) read from a
     * directory, e.g. mig report conv /tmp/reports.
     */
    private static final String MIGREPORT = "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:report)" +
            "(\\s+(?:(?i:capt(?:|u|ur|ure))|(?i:conv(?:|e|er|ert))|" +
            "(?i:gen(?:|e|er|era|erat|erate))|(?i:dep(?:|l|lo|loy))|" +
            "(?i:data(?:|l|lo|loa|load))))\\s+((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))";

    /**
     * Bare clean; because it is used with matches(), clean conv and clean gen do not match it.
     */
    private static final String MIGCLEAN = "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:clean)";

    /**
     * Clean limited to the convert phase.
     */
    protected static final String MIGCLNCONV = "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:clean)" +
            "\\s+(?i:conv(?:|e|er|ert))";
    /**
     * Clean limited to the generate phase.
     */
    protected static final String MIGCLNGNRT = "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:clean)" +
            "\\s+(?i:gen(?:|e|er|era|erat|erate))";

    /**
     * Offline step over external-table metadata: a phase verb other than dataload, then ext_table
     * or external_table (the le suffix is required), then a local directory.
     */
    private static final String MIGOFFLET = "(?i:mig(?:|r|ra|rat|rate))" +
            "\\s+(?:(?i:capt(?:|u|ur|ure))|(?i:conv(?:|e|er|ert))" +
            "|(?i:trans(?:late))|" +
            "(?i:gen(?:|e|er|era|erat|erate))|" +
            "(?i:dep(?:|l|lo|loy)))\\s+" +
            "(?i:ext(?:|ernal)_tab(?:le))\\s+((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))";

    /**
     * Remote form of MIGOFFLET: after the local directory come the word ssh, a
     * user/password@host:port token and a remote directory.
     */
    private static final String MIGOFFLETRMT = "(?i:mig(?:|r|ra|rat|rate))" +
            "\\s+(?:(?i:capt(?:|u|ur|ure))|(?i:conv(?:|e|er|ert))" +
            "|(?i:trans(?:late))|" +
            "(?i:gen(?:|e|er|era|erat|erate))|" +
            "(?i:dep(?:|l|lo|loy)))\\s+" +
            "(?i:ext(?:|ernal)_tab(?:le))\\s+((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))" +
            "\\s+(?i:ssh)\\s+((.+)/(.+)@(.+):(\\d+))" +
            "\\s+((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))";

    /**
     * Dataload of external-table files from a local directory; also the prefix of the SSH dataload
     * pattern built inside processCommand.
     */
    private static final String MIGOFFLDTLDET =
            "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:data(?:|l|lo|loa|load))\\s" +
                    "+(?i:ext(?:|ernal)_tab(?:le))\\s+" +
                    "((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))";

    /**
     * Offline extraction: mig off or mig offline, the source name, then an optional directory for
     * the extraction script.
     */
    private static final String MIGEXTRACT =
            "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:off|offline)\\s+" + POSTGRESQL + "(\\s+" +
                    "((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?)))?";

    private static final String MIGSRCDBNAME = "(?<=\\:).*?(?=\\:)";

    /**
     * Preview against a connection; group 1 is the connection argument.
     */
    private static final String MIGPREVIEWCMD = "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:preview)\\s+" + PGSQLJDBCCON_STR;

    /**
     * Report taken from a source connection rather than from a directory.
     */
    private static final String MIGREPORTSRC = "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:report)\\s+" +
            PGSQLJDBCCON_STR;

    /**
     * Hands all four arguments to the superclass; nothing else is set until processCommand runs.
     */
    public PostgreSQLCmdParser(Connection conn, ScriptRunnerContext ctx,
                              String migcmd, MigrationRunnerContext migctx) {
        super(conn, ctx, migcmd, migctx);
    }

    /**
     * Runs one command and returns a ReturnType code. Install and uninstall return before any
     * source check, and the source check can end the call with INVALID_SRCDB. Next comes the
     * one-step form, found with find(). Every other form must match the whole text, the first such
     * branch wins, and anything left yields SHOW_HELP.
     */
    @Override
    public int processCommand() {
        Pattern ptrn = null;
        Matcher m = null;
        // Whitespace-separated words; strs[1] is the step word the install branch tests, e.g. inst
        // in migrate inst postgresql.
        String[] strs = migrCmd.split("\\s+");

        // A new runner is built on each call and stored in the inherited field, so every executor
        // and validator below uses the same runner for this command.
        ScriptExecutor scriptRunner = new ScriptExecutor(migrConn);
        m_runSQLclCommand = new RunSQLclCommand(migrConn, scriptCtx, scriptRunner);

        //Check for install/uninstall
        if (migrCmd.matches(MIGINSTUN)) {
            String srcDb = "";

            // Takes the trailing source name so that only the full spelling sets SOURCE_DATABASE:
            // for migrate inst postgres, srcDb is postgres, which upper-cases to POSTGRES and is
            // not stored.
            if (migrCmd.matches(".*" + POSTGRESQL + "$")) {
                ptrn = Pattern.compile(POSTGRESQL + "$");
                m = ptrn.matcher(migrCmd);
                if (m.find()) {
                    srcDb = m.group(0).replaceAll("^\\s+", "");
                }
            }

            // Install runs the executor, then starts log file writing, then validates the
            // repository. A failed check records SHOW_ERRORS in the inherited return type.
            if (strs[1].matches("(?i:ins(?:|t|ta|tal|tall))")) {
                if (srcDb.toUpperCase().equals(SOURCEDB)) {
                    m_migrationContextMap.put("SOURCE_DATABASE", SOURCEDB);
                }
                MigrateCmdExecutor migIns = new PostgresqlInstallCmd(m_runSQLclCommand);
                migIns.execute();
                m_runSQLclCommand.initiateLogFileWriting();
                PostgresqlRepositoryValidator reposValidate =
                    new PostgresqlRepositoryValidator(m_runSQLclCommand);
                if (!reposValidate.validateMigrationPostgreSQLRepository())
                    setReturnType(MigrateCmdParser.ReturnType.SHOW_ERRORS);
            } else if (strs[1].matches("(?i:uni(?:|n|ns|nst|nsta|nstal|nstall))")) {
                MigrateCmdExecutor migUnins = new PostgresqlUnInstallCmd(m_runSQLclCommand);
                migUnins.execute();
                // Uninstall also empties the context map, dropping every key left by earlier
                // commands.
                m_migrationContextMap.clear();
            }
            // Returned at once, so install and uninstall skip the source check and all step
            // dispatch below.
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        }

        //Detect the source database named in the command
        ptrn = Pattern.compile(MIGALL + "|" + MIGCAPT + "|" + MIGCONV +
                        "|" + MIGGNRT + "|" + MIGDPLY + "|" +
                        MIGDTLD);
        // Scans each match of the combined step patterns for a group whose text is postgresql and
        // records the source. The inner loop checks groups 0 up to groupCount minus one and stops
        // at the first hit; group 0 is the whole match and never equals the name, and the
        // connection group is a case-sensitive lowercase literal.
        m = ptrn.matcher(migrCmd);
        while ((m != null) && (m.find())) {
            boolean bfound = false;
            int i = 0;

            while (!bfound) {
                if (i < m.groupCount()) {
                    if (m.group(i) != null) {
                        String srcdb = m.group(i).replaceAll("^\\s+", "");
                        if (srcdb.toUpperCase().equals(SOURCEDB)) {
                            m_migrationContextMap.put("SOURCE_DATABASE", SOURCEDB);
                            bfound = true;
                        } else {
                            i++;
                        }
                    } else {
                        i++;
                    }
                } else {
                    break;
                }
            }

            if (bfound)
                break;
        }

        // Falls back to colon-delimited text only when MigrateUtils.getSourceDb gives null for
        // this connection; the first piece equal to POSTGRESQL ignoring case is stored.
        String sourceDb = MigrateUtils.getSourceDb(migrConn);
        if (sourceDb == null) {
            String srcDB = null;
            ptrn = Pattern.compile(MIGSRCDBNAME);
            m = ptrn.matcher(migrCmd);
            while ((m != null) && (m.find())) {
                srcDB = m.group(0);
                if (srcDB != null) {
                    if (srcDB.equalsIgnoreCase(SOURCEDB)) {
                        m_migrationContextMap.put("SOURCE_DATABASE", SOURCEDB);
                        break;
                    }
                }
            }
        }

        // SOURCE_DATABASE may hold a value written before this call; any value other than
        // POSTGRESQL stops the command here with INVALID_SRCDB, before any executor runs.
        if (m_migrationContextMap.get("SOURCE_DATABASE") != null)
            if (!m_migrationContextMap.get("SOURCE_DATABASE").equals(SOURCEDB))
                return ReturnType.INVALID_SRCDB.getEnumReturnType();

        String bridgecmdStr = "";

        // find() rather than matches(): the one-step form is taken wherever the verb is followed
        // directly by a connection, and group 1 is that connection.
        ptrn = Pattern.compile(MIGALL);
        m = ptrn.matcher(migrCmd);
        String jdbcStr = "";
        if (m != null && m.find()) {
            jdbcStr = m.group(1).replaceAll("^\\s+", "");
        }

        // getBridgeCommand records SHOW_ERRORS on a driver check failure but still returns a
        // string, so the status is tested right after the call and before anything is stored or
        // run.
        if (jdbcStr.length() > 0) {
            //All of the step need Bridge command
            bridgecmdStr = getBridgeCommand(jdbcStr);
            if (getReturnType() == MigrateCmdParser.ReturnType.SHOW_ERRORS.getEnumReturnType())
                return getReturnType();
            // JDBCCON holds the bridge string; the raw argument sits in SOURCE_JDBC_STRING. The
            // one-step run also uses the working directory as SCRIPT_DIRECTORY.
            m_migrationContextMap.put("JDBCCON", bridgecmdStr);
            m_migrationContextMap.put("DATALOAD_TYPE", "online");
            m_migrationContextMap.put("OFFLINE_CAPTURE", "FALSE");

            String dir = System.getProperty("user.dir");

            m_migrationContextMap.put("SCRIPT_DIRECTORY", dir);
            m_migrationContextMap.put("SOURCE_DATABASE", SOURCEDB);
            MigrateCmdExecutor migAll = new PostgresqlAllCmd(m_runSQLclCommand, bridgecmdStr);
            migAll.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        }


        // For capture, the text after the verb selects the mode. A connection gives online
        // capture; a directory such as /tmp/meta gives offline capture with CAPTURE_TYPE
        // offline_loader and DATALOAD_TYPE offline.
        if (migrCmd.matches(MIGCAPT)) {  //Capture command
            traceFlow("We are in Capture" +LS);
            // The lookbehind on the capture keyword takes everything after it. The leading
            // whitespace is stripped so that the rest can match the connection or directory
            // pattern as a whole.
            String lbrp = "(?<=(?i:capt(?:|u|ur|ure)))\\s+.*";
            ptrn = Pattern.compile(lbrp);
            m = ptrn.matcher(migrCmd);
            String str = "";
            if (m != null && m.find()) {
                str = m.group(0).replaceAll("^\\s+", "");
            }

            if (str.matches(PGSQLJDBCCON_STR)) {
                bridgecmdStr = getBridgeCommand(str);
                if (getReturnType() == MigrateCmdParser.ReturnType.SHOW_ERRORS.getEnumReturnType())
                    return getReturnType();
                if (bridgecmdStr.length() > 0) {
                    m_migrationContextMap.put("JDBCCON", bridgecmdStr);
                    m_migrationContextMap.put("OFFLINE_CAPTURE", "FALSE");
                    m_migrationContextMap.put("DATALOAD_TYPE", "online");
                    MigrateCmdExecutor migCapture = new PostgresqlCaptureCmd(m_runSQLclCommand, bridgecmdStr);
                    migCapture.execute();
                }
            } else if (str.matches("((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))")) {
                // In the offline case the executor gets null instead of a bridge string, and
                // OFFLINE_CAPTURE is TRUE.
                Path pathDir = Paths.get(str);
                m_migrationContextMap.put("METADATA_DIRECTORY", pathDir.toString());
                traceFlow("Metadata directory: " + pathDir.toString() + LS);
                m_migrationContextMap.put("OFFLINE_CAPTURE", "TRUE");
                m_migrationContextMap.put("CAPTURE_TYPE", "offline_loader");
                m_migrationContextMap.put("DATALOAD_TYPE", "offline");
                MigrateCmdExecutor migCapture = new PostgresqlCaptureCmd(m_runSQLclCommand, null);
                migCapture.execute();
            }

            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else if (migrCmd.matches(MIGCONV)) {  //Convert command
            // Convert runs with or without a connection. Without one, bridgecmdStr stays empty,
            // the executor receives an empty string, and the online keys keep whatever values they
            // already held.
            traceFlow("We are in Convert" +LS);
            String lbrp = "(?<=(?i:conv(?:|e|er|ert)))\\s+.*";
            ptrn = Pattern.compile(lbrp);
            m = ptrn.matcher(migrCmd);
            String str = "";
            if (m != null && m.find()) {
                str = m.group(0).replaceAll("^\\s+", "");
            }

            if (str.matches(PGSQLJDBCCON_STR)) {
                bridgecmdStr = getBridgeCommand(str);
                if (getReturnType() == MigrateCmdParser.ReturnType.SHOW_ERRORS.getEnumReturnType())
                    return getReturnType();
                if (bridgecmdStr.length() > 0) {
                    m_migrationContextMap.put("JDBCCON", bridgecmdStr);
                    m_migrationContextMap.put("OFFLINE_CAPTURE", "FALSE");
                    m_migrationContextMap.put("DATALOAD_TYPE", "online");
                }
            }

            MigrateCmdExecutor migConvert = new PostgresqlConvertCmd(m_runSQLclCommand, bridgecmdStr);
            migConvert.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else if (migrCmd.matches(MIGTRAN)) {  //Translate command
            // Translate parses like convert: a connection, when present, sets the online keys and
            // JDBCCON.
            String lbrp = "(?<=(?i:trans(?:late)))\\s+.*";
            ptrn = Pattern.compile(lbrp);
            m = ptrn.matcher(migrCmd);
            String str = "";
            if (m != null && m.find()) {
                str = m.group(0).replaceAll("^\\s+", "");
            }

            if (str.matches(PGSQLJDBCCON_STR)) {
                bridgecmdStr = getBridgeCommand(str);
                if (getReturnType() == MigrateCmdParser.ReturnType.SHOW_ERRORS.getEnumReturnType())
                    return getReturnType();
                if (bridgecmdStr.length() > 0) {
                    m_migrationContextMap.put("JDBCCON", bridgecmdStr);
                    m_migrationContextMap.put("OFFLINE_CAPTURE", "FALSE");
                    m_migrationContextMap.put("DATALOAD_TYPE", "online");
                }
            }

            MigrateCmdExecutor migTranslate = new PostgresqlTranslateCmd(m_runSQLclCommand, bridgecmdStr);
            migTranslate.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else if (migrCmd.matches(MIGGNRT)) { //Generate command
            traceFlow("We are in Generate" +LS);
            String lbrp = "(?<=(?i:gen(?:|e|er|era|erat|erate)))\\s+.*";
            ptrn = Pattern.compile(lbrp);
            m = ptrn.matcher(migrCmd);
            String str = "";
            if (m != null && m.find()) {
                str = m.group(0).replaceAll("^\\s+", "");
            }
            // Splitting on whitespace keeps each argument whole, since neither the connection
            // pattern nor the directory pattern admits whitespace.
            String vals[] = str.split("\\s+");
            String dir = "";
            for (String ostr : vals) {
                if (ostr.matches(PGSQLJDBCCON_STR)) {
                    bridgecmdStr = getBridgeCommand(ostr);
                    if (getReturnType() == MigrateCmdParser.ReturnType.SHOW_ERRORS.getEnumReturnType())
                        return getReturnType();
                    if (bridgecmdStr.length() > 0) {
                        m_migrationContextMap.put("JDBCCON", bridgecmdStr);
                        m_migrationContextMap.put("OFFLINE_CAPTURE", "FALSE");
                        m_migrationContextMap.put("DATALOAD_TYPE", "online");
                    }
                } else if (ostr.matches("((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))")) {
                    dir = ostr;
                }
            }
            // The empty result of a command without a directory token is replaced here by the
            // user.dir property.
            if (dir == null || dir.length() == 0)
                dir = System.getProperty("user.dir");

            m_migrationContextMap.put("SCRIPT_DIRECTORY", dir);

            MigrateCmdExecutor migGenerate = new PostgresqlGenerateCmd(m_runSQLclCommand, bridgecmdStr);
            migGenerate.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();

        } else if (migrCmd.matches(MIGDPLY)) { //Deploy command
            // Deploy parses like generate: a connection token sets the online keys, the last
            // directory token becomes SCRIPT_DIRECTORY, and the working directory is the fallback.
            traceFlow("We are in Deploy" +LS);
            String lbrp = "(?<=(?i:dep(?:|l|lo|loy)))\\s+.*";
            ptrn = Pattern.compile(lbrp);
            m = ptrn.matcher(migrCmd);
            String str = "";
            if (m != null && m.find()) {
                str = m.group(0).replaceAll("^\\s+", "");
            }
            String vals[] = str.split("\\s+");
            String dir = "";
            for (String ostr : vals) {
                if (ostr.matches(PGSQLJDBCCON_STR)) {
                    bridgecmdStr = getBridgeCommand(ostr);
                    if (getReturnType() == MigrateCmdParser.ReturnType.SHOW_ERRORS.getEnumReturnType())
                        return getReturnType();
                    if (bridgecmdStr.length() > 0) {
                        m_migrationContextMap.put("JDBCCON", bridgecmdStr);
                        m_migrationContextMap.put("OFFLINE_CAPTURE", "FALSE");
                        m_migrationContextMap.put("DATALOAD_TYPE", "online");
                    }
                } else if (ostr.matches("((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))")) {
                    dir = ostr;
                }
            }
            if (dir == null || dir.length() == 0)
                dir = System.getProperty("user.dir");

            m_migrationContextMap.put("SCRIPT_DIRECTORY", dir);
            MigrateCmdExecutor migDeploy = new PostgresqlDeployCmd(m_runSQLclCommand, bridgecmdStr);
            migDeploy.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();

        } else if (migrCmd.matches(MIGDTLD)) { //Dataload command
            // Online dataload. A SCRIPT_DIRECTORY left in the map by an earlier step is kept; only
            // a missing one is set to the working directory.
            traceFlow("We are in Dataload" +LS);
            String lbrp = "(?<=(?i:data(?:|l|lo|loa|load)))\\s+.*";
            ptrn = Pattern.compile(lbrp);
            m = ptrn.matcher(migrCmd);
            String str = "";
            if (m != null && m.find()) {
                str = m.group(0).replaceAll("^\\s+", "");
            }
            if (str.matches(PGSQLJDBCCON_STR)) {
                bridgecmdStr = getBridgeCommand(str);
                if (getReturnType() == MigrateCmdParser.ReturnType.SHOW_ERRORS.getEnumReturnType())
                    return getReturnType();
                if (bridgecmdStr.length() > 0) {
                    m_migrationContextMap.put("OFFLINE_CAPTURE", "FALSE");
                    m_migrationContextMap.put("DATALOAD_TYPE", "online");
                    m_migrationContextMap.put("JDBCCON", bridgecmdStr);
                }
            }

            if (m_migrationContextMap.get("SCRIPT_DIRECTORY") == null) {
                String dir = System.getProperty("user.dir");
                m_migrationContextMap.put("SCRIPT_DIRECTORY", dir);
            }
            MigrateCmdExecutor migDataload = new PostgresqlDataloadCmd(m_runSQLclCommand,bridgecmdStr);
            migDataload.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        }  else if (migrCmd.matches("(?i:mig(?:|r|ra|rat|rate))\\s+(?i:data(?:|l|lo|loa|load))\\s+" +
                "((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))")) { //Dataload command
            // Offline dataload from a directory: mig data /exports stores /exports as
            // DATALOAD_SOURCE_DIRECTORY and builds the executor without a bridge string.
            traceFlow("We are in Dataload offline from Directory" +LS);
            String lbrp = "(?<=(?i:data(?:|l|lo|loa|load)))\\s+.*";
            ptrn = Pattern.compile(lbrp);
            m = ptrn.matcher(migrCmd);
            String dir = "";

            if (m != null && m.find()) {
                dir = m.group(0).replaceAll("^\\s+", "");
            }
            m_migrationContextMap.put("DATALOAD_SOURCE_DIRECTORY", dir);
            m_migrationContextMap.put("DATALOAD_TYPE", "offline");
            MigrateCmdExecutor migDataload = new PostgresqlDataloadCmd(m_runSQLclCommand);
            migDataload.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        }  else if (migrCmd.matches("(?i:mig(?:|r|ra|rat|rate))\\s+(?i:data(?:|l|lo|loa|load))\\s+" +
                "((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))\\s+(?i:ssh)\\s+((.+)/(.+)@(.+):(\\d+))" +
                "\\s+((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))")) { //Dataload command
            // Dataload over SSH without the external_table keyword, e.g. mig data /local ssh
            // u/pw@host1:22 /remote.
            traceFlow("We are in Dataload offline SSH" +LS);
            String lbrp = "(?<=(?i:data(?:|l|lo|loa|load)))\\s+.*";
            ptrn = Pattern.compile(lbrp);
            m = ptrn.matcher(migrCmd);
            String dls = "";
            if (m != null && m.find()) {
                dls = m.group(0).replaceAll("^\\s+", "");
            }

            // Greedy text up to the whitespace before ssh, trimmed: in the example above, /local
            // becomes DATALOAD_SOURCE_DIRECTORY.
            String largx = ".*\\s+(?=(?i:ssh))";
            Pattern pra = Pattern.compile(largx);
            Matcher mra = pra.matcher(dls);
            Path pathDir = null;
            if (mra != null && mra.find()) {
                String val = mra.group(0).trim();
                pathDir = Paths.get(val);
                m_migrationContextMap.put("DATALOAD_SOURCE_DIRECTORY", pathDir.toString());
            }

            // Everything after ssh is split into tokens. The credential token and the remote
            // directory token are told apart by pattern, because the directory pattern has no @
            // and the credential pattern requires one.
            String lbrgx = "(?<=(?i:ssh))\\s+.*";
            Pattern prb = Pattern.compile(lbrgx);
            Matcher mrb = prb.matcher(migrCmd);
            if (mrb != null && mrb.find()) {
                String val = mrb.group(0);
                String strrs[] = val.split("\\s+");
                for (String str : strrs) {
                    // Groups 2 to 5 are user, password, host and port: u/pw@host1:22 gives u, pw,
                    // host1 and 22. The (.+) groups are greedy, so a/b/c@h:22 gives user a/b and
                    // password c.
                    if (str.matches("((.+)/(.+)@(.+):(\\d+))")) {
                        m_migrationContextMap.put("EXTERNAL_TABLE_DATALOAD_SSH", str);
                        Pattern p = Pattern.compile("((.+)/(.+)@(.+):(\\d+))");
                        Matcher ma = p.matcher(str);
                        String user;
                        String password;
                        String host;
                        String port;
                        if (ma.find()) {
                            int k = 2;
                            user = ma.group(k);
                            k++;
                            password = ma.group(k);
                            k++;
                            host = ma.group(k);
                            k++;
                            port = ma.group(k);
                            traceFlow("SSH User: " + user + LS);
                            traceFlow("SSH Password: " + password + LS);
                            traceFlow("SSH Host: " + host + LS);
                            traceFlow("SSH Port: " + port + LS);
                            m_migrationContextMap.put("SSH_USERNAME", user);
                            m_migrationContextMap.put("SSH_PASSWORD", password);
                            m_migrationContextMap.put("SSH_HOSTNAME", host);
                            m_migrationContextMap.put("SSH_PORT", port);
                        }
                    } else if (str.matches("((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))")) {
                        // A directory token becomes the remote directory; if there are several,
                        // the last one wins.
                        m_migrationContextMap.put("EXTERNAL_TABLE_DATALOAD_REMOTEDIR", str);
                    }
                }
            }

            // The same keys and DATALOAD_TYPE as the external_table form below.
            m_migrationContextMap.put("DATALOAD_TYPE", "offline_external_table_remote");
            MigrateCmdExecutor migDataload = new PostgresqlDataloadCmd(m_runSQLclCommand);
            migDataload.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else if (migrCmd.matches(MIGOFFLDTLDET + "\\s+(?i:ssh)\\s+((.+)/(.+)@(.+):(\\d+))" +
                "\\s+((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))")) { //Dataload command
            // External-table dataload over SSH, e.g. mig data external_table /local ssh
            // u/pw@host1:22 /remote. The local directory is the text between external_table and
            // ssh; the rest is parsed as in the branch above.
            traceFlow("We are in Dataload offline SSH" +LS);
            // Lookbehind on the external_table keyword, so the verb and keyword are not part of
            // the directory text.
            String lbrp = "(?<=(?i:ext(?:|ernal)_tab(?:le)))\\s+.*";
            ptrn = Pattern.compile(lbrp);
            m = ptrn.matcher(migrCmd);
            String dls = "";
            if (m != null && m.find()) {
                dls = m.group(0).replaceAll("^\\s+", "");
            }

            String largx = ".*\\s+(?=(?i:ssh))";
            Pattern pra = Pattern.compile(largx);
            Matcher mra = pra.matcher(dls);
            Path pathDir = null;
            if (mra != null && mra.find()) {
                String val = mra.group(0).trim();
                pathDir = Paths.get(val);
                m_migrationContextMap.put("DATALOAD_SOURCE_DIRECTORY", pathDir.toString());
            }

            String lbrgx = "(?<=(?i:ssh))\\s+.*";
            Pattern prb = Pattern.compile(lbrgx);
            Matcher mrb = prb.matcher(migrCmd);
            if (mrb != null && mrb.find()) {
                String val = mrb.group(0);
                String strrs[] = val.split("\\s+");
                for (String str : strrs) {
                    if (str.matches("((.+)/(.+)@(.+):(\\d+))")) {
                        m_migrationContextMap.put("EXTERNAL_TABLE_DATALOAD_SSH", str);
                        Pattern p = Pattern.compile("((.+)/(.+)@(.+):(\\d+))");
                        Matcher ma = p.matcher(str);
                        String user;
                        String password;
                        String host;
                        String port;
                        if (ma.find()) {
                            int k = 2;
                            user = ma.group(k);
                            k++;
                            password = ma.group(k);
                            k++;
                            host = ma.group(k);
                            k++;
                            port = ma.group(k);
                            traceFlow("SSH User: " + user + LS);
                            traceFlow("SSH Password: " + password + LS);
                            traceFlow("SSH Host: " + host + LS);
                            traceFlow("SSH Port: " + port + LS);
                            m_migrationContextMap.put("SSH_USERNAME", user);
                            m_migrationContextMap.put("SSH_PASSWORD", password);
                            m_migrationContextMap.put("SSH_HOSTNAME", host);
                            m_migrationContextMap.put("SSH_PORT", port);
                        }
                    } else if (str.matches("((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))")) {
                        m_migrationContextMap.put("EXTERNAL_TABLE_DATALOAD_REMOTEDIR", str);
                    }
                }
            }

            // Both SSH dataload forms end with the same DATALOAD_TYPE and the same executor, built
            // without a bridge string.
            m_migrationContextMap.put("DATALOAD_TYPE", "offline_external_table_remote");
            MigrateCmdExecutor migDataload = new PostgresqlDataloadCmd(m_runSQLclCommand);
            migDataload.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else if (migrCmd.matches(MIGOFFLET)) {
            String laregex = ".*\\s+(?=(?i:ext(?:|ernal)_tab(?:le)))";
            Pattern p = Pattern.compile(laregex, Pattern.DOTALL);
            Matcher ma = p.matcher(migrCmd);

            String lbregex = "(?<=(?i:ext(?:|ernal)_tab(?:le)))\\s+.*";
            Pattern pb = Pattern.compile(lbregex);
            Matcher mb = pb.matcher(migrCmd);

            if (ma != null && ma.find()) {
                // Removes the verb and trailing whitespace: mig conv becomes conv, which
                // processOfflineforExternalTable matches to choose the executor.
                String lastr = ma.group(0).replaceAll("(?i:mig(?:|r|ra|rat|rate))\\s+", "")
                        .replaceAll("\\s*$", "");
                String lbstr = "";

                Path pathDir = null;
                if (mb != null && mb.find()) {
                    lbstr = mb.group(0).replaceAll("^\\s+", "");
                    pathDir = Paths.get(lbstr);
                }
                // METADATA_DIRECTORY and the offline capture keys are in the map before the
                // executor is built inside processOfflineforExternalTable.
                m_migrationContextMap.put("METADATA_DIRECTORY", pathDir.toString());
                traceFlow("Metadata directory: " + pathDir.toString() + LS);
                m_migrationContextMap.put("OFFLINE_CAPTURE", "TRUE");
                m_migrationContextMap.put("CAPTURE_TYPE", "offline_external_table_local");
                String dir = "";
                // dir is empty here, so generate and deploy fall back to the working directory
                // inside processOfflineforExternalTable.
                processOfflineforExternalTable(lastr, dir);
            }
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else if (migrCmd.matches(MIGOFFLDTLDET)) {
            String laregex = ".*\\s+(?=(?i:ext(?:|ernal)_tab(?:le)))";
            Pattern p = Pattern.compile(laregex, Pattern.DOTALL);
            Matcher ma = p.matcher(migrCmd);

            String lbregex = "(?<=(?i:ext(?:|ernal)_tab(?:le)))\\s+.*";
            Pattern pb = Pattern.compile(lbregex);
            Matcher mb = pb.matcher(migrCmd);

            if (ma != null && ma.find()) {
                String lastr = ma.group(0).replaceAll("(?i:mig(?:|r|ra|rat|rate))\\s+", "")
                        .replaceAll("\\s*$", "");
                String lbstr = "";

                Path pathDir = null;
                if (mb != null && mb.find()) {
                    lbstr = mb.group(0).replaceAll("^\\s+", "");
                    pathDir = Paths.get(lbstr);
                }
                // The directory goes under EXTERNAL_TABLE_DATALOAD_LOCALDIR rather than
                // METADATA_DIRECTORY, and no OFFLINE_CAPTURE or CAPTURE_TYPE keys are set.
                m_migrationContextMap.put("EXTERNAL_TABLE_DATALOAD_LOCALDIR", pathDir.toString());
                traceFlow("Metadata directory: " + pathDir.toString() + LS);
                String dir = "";
                processOfflineforExternalTable(lastr, dir);
            }

            m_migrationContextMap.put("DATALOAD_TYPE", "offline_external_table_local");
            MigrateCmdExecutor migDataload = new PostgresqlDataloadCmd(m_runSQLclCommand);
            migDataload.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else if (migrCmd.matches(MIGOFFLET)) {
            String laregex = ".*\\s+(?=(?i:ext(?:|ernal)_tab(?:le)))";
            Pattern p = Pattern.compile(laregex, Pattern.DOTALL);
            Matcher ma = p.matcher(migrCmd);

            String lbregex = "(?<=(?i:ext(?:|ernal)_tab(?:le)))\\s+.*";
            Pattern pb = Pattern.compile(lbregex);
            Matcher mb = pb.matcher(migrCmd);

            if (ma != null && ma.find()) {
                String lastr = ma.group(0).replaceAll("(?i:mig(?:|r|ra|rat|rate))\\s+", "")
                        .replaceAll("\\s*$", "");
                String lbstr = "";

                Path pathDir = null;
                if (mb != null && mb.find()) {
                    lbstr = mb.group(0).replaceAll("^\\s+", "");
                    pathDir = Paths.get(lbstr);
                }
                m_migrationContextMap.put("METADATA_DIRECTORY", pathDir.toString());
                traceFlow("Metadata directory: " + pathDir.toString() + LS);
                m_migrationContextMap.put("OFFLINE_CAPTURE", "TRUE");
                m_migrationContextMap.put("CAPTURE_TYPE", "offline_external_table_local");
                m_migrationContextMap.put("DATALOAD_TYPE", "offline_external_table_local");
                String dir = "";
                processOfflineforExternalTable(lastr, dir);
            }
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else if (migrCmd.matches(MIGOFFLETRMT)) {
            String laregex = ".*\\s+(?=(?i:ext(?:|ernal)_tab(?:le)))";
            Pattern p = Pattern.compile(laregex, Pattern.DOTALL);
            Matcher ma = p.matcher(migrCmd);

            String lbregex = "(?<=(?i:ext(?:|ernal)_tab(?:le)))\\s+.*";
            Pattern pb = Pattern.compile(lbregex);
            Matcher mb = pb.matcher(migrCmd);

            if (ma != null && ma.find()) {
                String lastr = ma.group(0).replaceAll("(?i:mig(?:|r|ra|rat|rate))\\s+", "")
                        .replaceAll("\\s*$", "");
                String lbstr = "";

                Path pathDir = null;
                if (mb != null && mb.find()) {
                    // The text after external_table keeps its leading whitespace here; the
                    // lookahead match below is trimmed, so the stored directory has no surrounding
                    // spaces.
                    lbstr = mb.group(0);

                    String largx = ".*\\s+(?=(?i:ssh))";
                    Pattern pra = Pattern.compile(largx);
                    Matcher mra = pra.matcher(lbstr);

                    if (mra != null && mra.find()) {
                        String val = mra.group(0).trim();
                        pathDir = Paths.get(val);
                        m_migrationContextMap.put("METADATA_DIRECTORY", pathDir.toString());
                    }

                    String lbrgx = "(?<=(?i:ssh))\\s+.*";
                    Pattern prb = Pattern.compile(lbrgx);
                    Matcher mrb = prb.matcher(migrCmd);
                    if (mrb != null && mrb.find()) {
                        String val = mrb.group(0);
                        String strrs[] = val.split("\\s+");
                        for (String str : strrs) {
                            if (str.matches("((.+)/(.+)@(.+):(\\d+))")) {
                                m_migrationContextMap.put("EXTERNAL_TABLE_CAPTURE_SSH", str);
                                Pattern pxt = Pattern.compile("((.+)/(.+)@(.+):(\\d+))");
                                Matcher maxt = pxt.matcher(str);
                                String user;
                                String password;
                                String host;
                                String port;
                                // The for body runs once per find. k starts at 2, the body
                                // advances it to 3, 4 and 5 for password, host and port, and the
                                // loop step then makes it 6, past groupCount of 5.
                                while (maxt.find()) {
                                    for (int k = 2; k < maxt.groupCount(); k++) {
                                        user = maxt.group(k);
                                        k++;
                                        password = maxt.group(k);
                                        k++;
                                        host = maxt.group(k);
                                        k++;
                                        port = maxt.group(k);
                                        traceFlow("SSH User: " + user + LS);
                                        traceFlow("SSH Password: " + password + LS);
                                        traceFlow("SSH Host: " + host + LS);
                                        traceFlow("SSH Port: " + port + LS);
                                        m_migrationContextMap.put("SSH_USERNAME", user);
                                        m_migrationContextMap.put("SSH_PASSWORD", password);
                                        m_migrationContextMap.put("SSH_HOSTNAME", host);
                                        m_migrationContextMap.put("SSH_PORT", port);
                                    }
                                }
                            } else if (str.matches("((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))")) {
                                m_migrationContextMap.put("EXTERNAL_TABLE_CAPTURE_REMOTEDIR", str);
                            }
                        }
                    }
                }

                // CAPTURE_TYPE offline_external_table_remote marks the remote form; these keys are
                // set after the SSH parsing and before dispatch.
                m_migrationContextMap.put("OFFLINE_CAPTURE", "TRUE");
                m_migrationContextMap.put("CAPTURE_TYPE", "offline_external_table_remote");
                String dir = "";
                processOfflineforExternalTable(lastr, dir);
            }
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else if (migrCmd.matches(MIGEXTRACT)) { //get db info executor
            String os = System.getProperty("os.name").toLowerCase();
            if (!os.startsWith("windows")) {
                String extractFile = "oracle/dbtools/raptor/migration/postgresql/offline/extract_postgresql_metadata.sh";
                m_migrationContextMap.put("EXTRACT_SCRIPT_FILE", extractFile);
            }
            // The text after the source name is the script directory. The loop keeps the last
            // find, and the lookbehind lets postgres, postgresq or postgresql come before it. With
            // no directory, the working directory is used.
            String lbrgx = "(?<=(?i:(?:postgres|postgresq|postgresql)))\\s+.*";
            Pattern prb = Pattern.compile(lbrgx);
            Matcher mrb = prb.matcher(migrCmd);
            String dir = "";
            while (mrb != null && mrb.find())
                dir = mrb.group(0).replaceAll("^\\s+", "");
            if (dir == null || dir.length() == 0)
                dir = System.getProperty("user.dir");
            m_migrationContextMap.put("EXTRACT_SCRIPT_DIRECTORY", dir);
            MigrateCmdExecutor migExtract = new PostgresqlExtractCmd(m_runSQLclCommand);
            migExtract.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else if (migrCmd.matches(MIGPREVIEWCMD)) {
            traceFlow("We are in Preview" +LS);
            ptrn = Pattern.compile(MIGPREVIEWCMD);
            m = ptrn.matcher(migrCmd);
            if (m != null && m.find()) {
                jdbcStr = m.group(1).replaceAll("^\\s+", "");
            }
            if (jdbcStr.length() > 0) {
                bridgecmdStr = getBridgeCommand(jdbcStr);

                if (getReturnType() == MigrateCmdParser.ReturnType.SHOW_ERRORS.getEnumReturnType())
                    return getReturnType();

                m_migrationContextMap.put("JDBCCON", bridgecmdStr);
                String dir = System.getProperty("user.dir");
                m_migrationContextMap.put("SCRIPT_DIRECTORY", dir);
                m_migrationContextMap.put("SOURCE_DATABASE", SOURCEDB);
                MigrateCmdExecutor migPreview = new PostgresqlPreviewCmd(m_runSQLclCommand,
                        m_migrationContextMap.get("SOURCE_JDBC_STRING"));
                migPreview.execute();
            }
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else if (migrCmd.matches(MIGCLEAN)) { //clean command - clean all
            MigrateCmdExecutor migClean = new PostgresqlCleanCmd(m_runSQLclCommand);
            migClean.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else if (migrCmd.matches(MIGCLNCONV)) { //clean conv command
            MigrateCmdExecutor migClean = new PostgresqlClnConvertCmd(m_runSQLclCommand);
            migClean.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else if (migrCmd.matches(MIGCLNGNRT)) { //clean generate command
            MigrateCmdExecutor migClean = new PostgresqlClnGenerateCmd(m_runSQLclCommand);
            migClean.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else if (migrCmd.matches("(?i:mig(?:|r|ra|rat|rate))\\s+(?i:status)")) {
            MigrateCmdExecutor migStatus = new PostgresqlStatusCmd(m_runSQLclCommand);
            migStatus.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else if (migrCmd.matches(MIGREPORT + "|" + "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:report)\\s+" +
                "((/|(/.[a-zA-Z0-9_-]+)+)|(([a-zA-Z]:)?(\\\\[a-zA-Z0-9_.-]+)+\\\\?))")) {
            // A directory-based report, with or without a phase word, is handled by the inherited
            // processReport, and its code is returned unchanged.
            return processReport();
        } else if (migrCmd.matches(MIGREPORTSRC)) {
            MigrateCmdExecutor migReport = new PostgresqlReportCmd(m_runSQLclCommand);
            migReport.execute();
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        } else {
            // Any command that none of the patterns above fully matched asks the caller to show
            // help.
            return ReturnType.SHOW_HELP.getEnumReturnType();
        }
    }

    /**
     * Splits a connection argument into map entries and returns the bridge connection string. It
     * returns an empty string, touching neither the map nor the status, when the argument does not
     * fully match. A failed driver check records SHOW_ERRORS but the string is still built, so
     * callers test getReturnType, as each one here does.
     */
    private final String getBridgeCommand(String jdbcstr) {
        String bridgecmdStr = "";
        if (jdbcstr.matches(PGSQLJDBCCON_STR)) {
            String user;
            String password;
            String host;
            String dbName;
            String srcDB;
            Pattern ptrn = Pattern.compile(PGSQLJDBCCON_STR);
            Matcher m = ptrn.matcher(jdbcstr);

            if (m.find()) {
                int k = 2;
                user = m.group(k);
                k++;
                password = m.group(k);
                k++;
                srcDB = m.group(k);
                k++;
                host = m.group(k);
                k++;
                String port = m.group(k);
                k++;
                dbName = m.group(k);
                // SOURCE_JDBC_STRING keeps the argument exactly as typed; the preview branch
                // passes it on.
                m_migrationContextMap.put("SOURCE_USERNAME", user);
                m_migrationContextMap.put("SOURCE_PASSWORD", password);
                m_migrationContextMap.put("SOURCE_HOSTNAME", host);
                m_migrationContextMap.put("SOURCE_PORT", port);
                m_migrationContextMap.put("SOURCE_CATALOG", dbName);
                m_migrationContextMap.put("SOURCE_JDBC_STRING", jdbcstr);

                // The validator works through the runner built at the start of processCommand. A
                // failure to close its connection only prints a stack trace and does not change
                // the result.
                PostgresqlConnectionValidator psqlConnect = new PostgresqlConnectionValidator(m_runSQLclCommand);
                if (!psqlConnect.validateJDBCDriver())
                    setReturnType(MigrateCmdParser.ReturnType.SHOW_ERRORS);
                // The connection opened for the check serves nothing after it.
                try {
                    if (psqlConnect.getConnection() != null)
                        psqlConnect.getConnection().close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Built from the parsed parts, not from the raw argument.
                bridgecmdStr = MigrateUtils.getJDBCBridgeConnStr(user, password, srcDB, host, port, dbName);
            }
        }
        return bridgecmdStr;
    }

    /**
     * Runs the executor for an offline phase word, passing null in place of a bridge string. Words
     * are matched whole and case-insensitively; a word none of the five patterns accepts, such as
     * data, runs nothing.
     */
    private final void processOfflineforExternalTable(String phase, String dir) {
        if (phase.matches("(?i:capt(?:|u|ur|ure))")) {
            MigrateCmdExecutor migCapture = new PostgresqlCaptureCmd(m_runSQLclCommand, null);
            migCapture.execute();
        } else if (phase.matches("(?i:conv(?:|e|er|ert))")) {
            MigrateCmdExecutor migConvert = new PostgresqlConvertCmd(m_runSQLclCommand, null);
            migConvert.execute();
        }  else if (phase.matches("(?i:trans(?:late))")) {
            MigrateCmdExecutor migTranslate = new PostgresqlTranslateCmd(m_runSQLclCommand, null);
            migTranslate.execute();
        } else if (phase.matches("(?i:gen(?:|e|er|era|erat|erate))")) {
            // scrdir becomes the working directory only when dir is empty. Every caller in this
            // class passes an empty dir, so SCRIPT_DIRECTORY here is the working directory.
            String scrdir = "";
            if (dir == null || dir.length() == 0)
                scrdir = System.getProperty("user.dir");
            m_migrationContextMap.put("SCRIPT_DIRECTORY", scrdir);
            MigrateCmdExecutor migGenerate = new PostgresqlGenerateCmd(m_runSQLclCommand, null);
            migGenerate.execute();
        } else if (phase.matches("(?i:dep(?:|l|lo|loy))")) {
            // Deploy fills SCRIPT_DIRECTORY the same way as generate before its executor runs.
            String scrdir = "";

            if (dir == null || dir.length() == 0)
                scrdir = System.getProperty("user.dir");

            m_migrationContextMap.put("SCRIPT_DIRECTORY", scrdir);
            MigrateCmdExecutor migDeploy = new PostgresqlDeployCmd(m_runSQLclCommand, null);
            migDeploy.execute();
        }
    }

    private final boolean DEBUG = false;

    /**
     * Empty body: every traceFlow call in this class builds its message and has no further effect.
     */
    private void traceFlow(String traceNote) {}
}
