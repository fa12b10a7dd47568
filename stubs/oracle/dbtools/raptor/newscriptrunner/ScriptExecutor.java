package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.PGConnection;

/**
 * Stand-in for the host's script runner. It splits a script into host commands and SQL statements
 * and runs each on its connection: SET SERVEROUTPUT|FEEDBACK|HEADING|ECHO|VERIFY|SQLFORMAT, spool,
 * cd, load, connect, bridge, commit, EXECUTE, PL/SQL blocks and plain SQL (a query prints its rows).
 * A failing statement throws, so the callers' catch blocks see it.
 */
public class ScriptExecutor {
    private static final Pattern PLSQL_START = Pattern.compile(
            "(?is)(DECLARE|BEGIN|CREATE\\s+(OR\\s+REPLACE\\s+)?(FUNCTION|PROCEDURE|TRIGGER))\\b.*");
    private static final Pattern BRIDGE = Pattern.compile("(?is)bridge\\s+(\\S+)\\s+as\\s+\"([^\"]+)\"\\s*\\((.*)\\)");
    private static final Pattern DOLLAR_QUOTE = Pattern.compile("\\$[A-Za-z_]*\\$");
    private static final Pattern CONNECT = Pattern.compile("(?i)connect\\s+([^/\\s]+)/([^@\\s]+)@(\\S+)");

    private Connection conn;

    public ScriptExecutor(Connection conn) {
        this.conn = conn;
    }

    public void run(String script, ScriptRunnerContext ctx) {
        for (String command : split(script)) {
            try {
                execute(command, ctx);
            } catch (SQLException | IOException e) {
                // The first failing command ends the script, unlike SQLcl, which by default
                // reports the error and goes on with the next command.
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    /**
     * Host commands take their line (a bridge runs to the parenthesis closing its query); PL/SQL
     * ends at a line holding "/" or at the end of the script unless it is dollar-quoted; other SQL
     * ends at a semicolon outside quotes and comments.
     */
    static List<String> split(String script) {
        List<String> commands = new ArrayList<>();
        int i = 0;
        int n = script.length();
        while (i < n) {
            int lineEnd = script.indexOf('\n', i);
            if (lineEnd < 0) {
                lineEnd = n;
            }
            String line = script.substring(i, lineEnd).trim();
            if (line.isEmpty() || line.startsWith("--") || line.equals("/")) {
                i = lineEnd + 1;
                continue;
            }
            String word = line.split("\\s+")[0].toLowerCase();
            if (word.equals("bridge")) {
                int end = closingParen(script, script.indexOf('(', script.indexOf('"', script.indexOf('"', i) + 1)));
                commands.add(script.substring(i, end + 1).trim());
                i = end + 1;
                continue;
            }
            if (List.of("set", "spool", "cd", "load", "connect", "commit", "execute").contains(word.replaceAll(";$", ""))) {
                commands.add(line.replaceAll(";\\s*$", ""));
                i = lineEnd + 1;
                continue;
            }
            boolean plsql = PLSQL_START.matcher(script.substring(i, Math.min(n, i + 200))).matches();
            int end = statementEnd(script, i, plsql);
            commands.add(script.substring(i, end).trim());
            i = end + 1;
        }
        return commands;
    }

    private static int closingParen(String s, int open) {
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth == 0) {
                return i;
            }
        }
        return s.length() - 1;
    }

    /** The index of the terminator (excluded from the statement) or the end of the script. */
    private static int statementEnd(String s, int i, boolean plsql) {
        boolean dollarQuoted = false;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"') {
                int close = s.indexOf(c, i + 1);
                i = close < 0 ? s.length() : close + 1;
                continue;
            }
            if (c == '-' && s.startsWith("--", i)) {
                int eol = s.indexOf('\n', i);
                i = eol < 0 ? s.length() : eol;
                continue;
            }
            if (c == '/' && s.startsWith("/*", i)) {
                int close = s.indexOf("*/", i + 2);
                i = close < 0 ? s.length() : close + 2;
                continue;
            }
            if (c == '$') {
                Matcher tag = DOLLAR_QUOTE.matcher(s).region(i, s.length());
                if (tag.lookingAt()) {
                    int close = s.indexOf(tag.group(), tag.end());
                    i = close < 0 ? s.length() : close + tag.group().length();
                    dollarQuoted = true;
                    continue;
                }
            }
            if (c == ';' && (!plsql || dollarQuoted)) {
                return i;
            }
            if (plsql && c == '\n' && s.startsWith("/", i + 1) && s.substring(i + 1).matches("(?s)/[ \\t]*(\\r?\\n.*)?")) {
                return i + 1;
            }
            i++;
        }
        return s.length();
    }

    private void execute(String command, ScriptRunnerContext ctx) throws SQLException, IOException {
        String[] words = command.split("\\s+", 3);
        switch (words[0].toLowerCase()) {
        case "set":
            String name = words[1].toLowerCase();
            String value = words.length > 2 ? words[2].trim() : "";
            if (name.equals("sqlformat")) {
                ctx.getProperties().put("sql.format", value.toUpperCase());
            } else {
                // Any value other than ON is stored as false. Only serveroutput, heading and
                // sqlformat are read back, so FEEDBACK, ECHO and VERIFY change nothing, unlike
                // SQLcl.
                ctx.getProperties().put(name, value.equalsIgnoreCase("on"));
            }
            return;
        case "spool":
            ctx.spool(words[1].equalsIgnoreCase("off") ? null : ctx.getDirectory().resolve(words[1]));
            return;
        case "cd":
            ctx.setDirectory(ctx.getDirectory().resolve(command.substring(2).trim()));
            return;
        case "load":
            load(words[1], words[2].trim(), ctx);
            return;
        case "connect":
            Matcher c = CONNECT.matcher(command);
            if (!c.matches()) {
                throw new SQLException("Usage: connect user/password@jdbc-url");
            }
            // Takes a JDBC URL after the @, unlike SQLcl, which takes an Oracle connect string.
            conn = DriverManager.getConnection(c.group(3), c.group(1), c.group(2));
            return;
        case "commit":
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            return;
        case "bridge":
            bridge(command);
            return;
        case "execute":
            sql("BEGIN " + command.substring(words[0].length()).trim() + "; END;", ctx);
            return;
        default:
            sql(command, ctx);
        }
    }

    private void sql(String sql, ScriptRunnerContext ctx) throws SQLException {
        try (Statement st = conn.createStatement()) {
            boolean query = st.execute(sql);
            // SERVEROUTPUT prints the statement's JDBC warnings, unlike SQLcl, which prints the
            // lines buffered by DBMS_OUTPUT.
            if (Boolean.TRUE.equals(ctx.getProperties().get("serveroutput"))) {
                for (SQLWarning w = st.getWarnings(); w != null; w = w.getNextWarning()) {
                    ctx.write(w.getMessage() + "\n");
                }
            }
            // A statement that is not a query prints nothing, unlike SQLcl, whose feedback
            // reports, for example, how many rows were inserted.
            if (query) {
                print(st.getResultSet(), ctx);
            }
        }
    }

    private static void print(ResultSet rs, ScriptRunnerContext ctx) throws SQLException {
        boolean csv = "CSV".equals(ctx.getProperties().get("sql.format"));
        ResultSetMetaData md = rs.getMetaData();
        StringBuilder out = new StringBuilder();
        if (!Boolean.FALSE.equals(ctx.getProperties().get("heading"))) {
            for (int i = 1; i <= md.getColumnCount(); i++) {
                out.append(i > 1 ? (csv ? "," : "  ") : "").append(csv ? quote(md.getColumnLabel(i)) : md.getColumnLabel(i));
            }
            out.append('\n');
        }
        while (rs.next()) {
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String v = rs.getString(i);
                // In the default layout a null prints as the word null and columns are not padded
                // to a width, unlike SQLcl, which aligns columns and shows nulls blank.
                out.append(i > 1 ? (csv ? "," : "  ") : "").append(csv ? (v == null ? "" : quote(v)) : v);
            }
            out.append('\n');
        }
        ctx.write(out.toString());
    }

    private static String quote(String v) {
        return "\"" + v.replace("\"", "\"\"") + "\"";
    }

    /** CSV with a header line of column names into the table, by PostgreSQL COPY. */
    private void load(String table, String file, ScriptRunnerContext ctx) throws SQLException, IOException {
        String[] header;
        java.nio.file.Path path = ctx.getDirectory().resolve(file);
        try (java.io.BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            header = r.readLine().split(",");
        }
        String[] parts = table.split("\\.");
        String schema = parts.length > 1 ? parts[0] : null;
        String tab = parts[parts.length - 1];
        List<String> columns = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT column_name FROM information_schema.columns "
                + "WHERE lower(table_name) = lower(?) AND (lower(table_schema) = lower(?) OR (? IS NULL AND "
                + "table_schema = current_schema())) AND lower(column_name) = lower(?)")) {
            for (String h : header) {
                ps.setString(1, tab);
                ps.setString(2, schema);
                ps.setString(3, schema);
                ps.setString(4, h.trim().replace("\"", ""));
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new SQLException("Column " + h + " not found in " + table);
                    }
                    columns.add("\"" + rs.getString(1) + "\"");
                }
            }
        }
        String copy = "COPY " + table + " (" + String.join(",", columns) + ") FROM STDIN WITH (FORMAT csv, HEADER true)";
        try (Reader data = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            long rows = conn.unwrap(PGConnection.class).getCopyAPI().copyIn(copy, data);
            ctx.write(rows + " rows loaded into " + table + "\n");
        }
    }

    /** Appends the rows of the query on the bridge's connection to the table, column by column. */
    private void bridge(String command) throws SQLException {
        Matcher m = BRIDGE.matcher(command);
        if (!m.matches()) {
            throw new SQLException("Usage: bridge table as \"jdbc-url\"(query)");
        }
        try (Connection source = DriverManager.getConnection(m.group(2));
                Statement st = source.createStatement();
                ResultSet rs = st.executeQuery(m.group(3))) {
            int count = rs.getMetaData().getColumnCount();
            String marks = String.join(",", java.util.Collections.nCopies(count, "?"));
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO " + m.group(1) + " VALUES (" + marks + ")")) {
                while (rs.next()) {
                    for (int i = 1; i <= count; i++) {
                        Object value = rs.getObject(i);
                        // text goes untyped, so the server reads it as the column's type
                        if (value instanceof String) {
                            insert.setObject(i, value, java.sql.Types.OTHER);
                        } else {
                            insert.setObject(i, value);
                        }
                    }
                    insert.addBatch();
                }
                insert.executeBatch();
            }
        }
    }
}
