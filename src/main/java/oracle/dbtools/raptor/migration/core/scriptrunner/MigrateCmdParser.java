/*
 * Base of the migrate command parsers: a subclass gets the repository connection, the host's
 * script context, the raw command text and the shared settings map, implements processCommand, and
 * records through setReturnType the outcome the listener reads as an int. processReport is a
 * ready-made handler that reads the migration_reports rows of one step or of all steps and writes
 * them as quoted CSV into a file. Its output goes through m_runSQLclCommand, which the constructor
 * does not set, so a subclass must assign it before calling processReport.
 */
package oracle.dbtools.raptor.migration.core.scriptrunner;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Map;

import oracle.dbtools.raptor.migration.core.MigrationMessages;
import oracle.dbtools.raptor.migration.core.MigrationRunnerContext;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.Strings;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Parses one migrate command of a source database and runs it; the return type tells the command
 * listener what came of it.
 */
public abstract class MigrateCmdParser {
    public enum ReturnType {
        SYNTAX_PROCESSED(1), SHOW_HELP(2), SHOW_ERRORS(3), INVALID_SRCDB(4);

        private final int m_returnType;

        ReturnType(int returnType) {
            m_returnType = returnType;
        }

        public int getEnumReturnType() {
            return m_returnType;
        }
    }

    /**
     * Pairs of a word prefix and the step stored in migration_reports; for example 'migrate report
     * conv /tmp' matches 'conv' and selects CONVERT.
     */
    private static final String[][] REPORT_STEPS = {{"capt", "CAPTURE"}, {"conv", "CONVERT"}, {"gen", "GENERATE"},
        {"dep", "DEPLOY"}, {"data", "DATALOAD"}};

    protected Connection migrConn;
    protected ScriptRunnerContext scriptCtx;
    protected String migrCmd;
    protected Map<String, String> m_migrationContextMap;
    protected RunSQLclCommand m_runSQLclCommand;
    /**
     * Stays SYNTAX_PROCESSED until a subclass records another outcome.
     */
    private ReturnType m_returnType = ReturnType.SYNTAX_PROCESSED;

    public MigrateCmdParser(Connection conn, ScriptRunnerContext ctx, String migcmd, MigrationRunnerContext migctx) {
        migrConn = conn;
        scriptCtx = ctx;
        migrCmd = migcmd;
        // The map is held by reference, so what this parser puts there is seen by every later
        // command.
        m_migrationContextMap = migctx.getMigrationContextMap();
    }

    public abstract int processCommand();

    public int getReturnType() {
        return m_returnType.getEnumReturnType();
    }

    public void setReturnType(ReturnType returnType) {
        m_returnType = returnType;
    }

    /**
     * migrate report [step] dir: writes the repository's report rows of that step, or of every
     * step, into a file in the directory.
     */
    public int processReport() {
        String[] words = migrCmd.trim().split("\\s+");
        // The directory is always the last word, so 'migrate report /tmp' with three words reports
        // every step.
        Path dir = Paths.get(words[words.length - 1]);
        String step = null;
        for (String[] s : REPORT_STEPS) {
            // A step counts only with exactly four words; the third word is matched by prefix
            // after lowercasing, so 'Dep' and 'deployment' both give DEPLOY, and an unknown word
            // leaves step null, which reports every step.
            if (words.length == 4 && words[2].toLowerCase().startsWith(s[0])) {
                step = s[1];
            }
        }
        // A missing directory is reported but still returns SYNTAX_PROCESSED.
        if (!Files.isDirectory(dir)) {
            m_runSQLclCommand.writeOut(MessageFormat.format(MigrationMessages.getString("REPORT_NO_DIRECTORY"), dir) + Strings.NEW_LINE);
            return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
        }
        // For example step CONVERT gives migration_report_convert.txt; newBufferedWriter truncates
        // an existing file of that name.
        Path file = dir.resolve("migration_report_" + (step == null ? "all" : step.toLowerCase()) + ".txt");
        // COALESCE(?, step) lets a null parameter match each row's own step, so one statement
        // serves both cases; rows whose step is null match neither way.
        try (PreparedStatement ps = migrConn.prepareStatement("SELECT step, step_type, status, message, created_on "
                + "FROM migration_reports WHERE step = COALESCE(?, step) ORDER BY id");
                PrintWriter out = new PrintWriter(Files.newBufferedWriter(file))) {
            ps.setString(1, step);
            out.println("STEP,TYPE,STATUS,MESSAGE,TIME");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.println(csv(rs.getString(1)) + "," + csv(rs.getString(2)) + "," + csv(rs.getString(3)) + ","
                            + csv(rs.getString(4)) + "," + csv(rs.getString(5)));
                }
            }
            m_runSQLclCommand.writeOut(MessageFormat.format(MigrationMessages.getString("REPORT_WRITTEN"), file) + Strings.NEW_LINE);
        } catch (SQLException | IOException e) {
            // SQL and file errors are only written out, and the return value stays
            // SYNTAX_PROCESSED.
            m_runSQLclCommand.writeOut(e.getMessage() + Strings.NEW_LINE);
        }
        return ReturnType.SYNTAX_PROCESSED.getEnumReturnType();
    }

    /**
     * Null becomes an empty field; any other value is quoted with inner quotes doubled, so ab"c
     * becomes "ab""c".
     */
    private static String csv(String value) {
        return value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
