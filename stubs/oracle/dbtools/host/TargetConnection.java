package oracle.dbtools.host;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle target database and its JDBC driver, which cannot be had here: a
 * PostgreSQL connection that takes the Oracle forms this project sends and hands each on as
 * PostgreSQL. Packages are schemas, users are a role with a schema, directories are kept by name,
 * an external table is a table filled from its file, and PL/SQL code objects are stored without
 * compiling in STANDIN.CODE_OBJECTS, reported as created with compilation errors.
 */
public final class TargetConnection implements InvocationHandler {
    private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern CALL_FN = Pattern.compile("\\{\\s*call\\s+\\?\\s*:=\\s*([\\w$#.]+)\\s*(\\(.*\\))?\\s*}", CI);
    private static final Pattern BLOCK = Pattern.compile("(DECLARE|BEGIN)\\b.*", CI);
    private static final Pattern BLOCK_CALL = Pattern.compile(
            "(^|;|\\bBEGIN\\b)(\\s*)([A-Za-z_][\\w$#]*\\.[A-Za-z_][\\w$#]*)\\s*(\\([^;]*\\))?\\s*;", CI | Pattern.MULTILINE);
    private static final Pattern CURRENT_SCHEMA = Pattern.compile("ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=\\s*(\\S+)", CI);
    private static final Pattern ACCEPTED = Pattern.compile("ALTER\\s+SESSION\\s+SET\\s+NLS_\\w+\\s*=.*|GRANT\\s+.*\\s+ON\\s+DIRECTORY\\s+.*"
            + "|GRANT\\s+(?:(?!\\bON\\b).)*\\s+TO\\s+.*", CI);
    private static final Pattern DIRECTORY = Pattern.compile("CREATE\\s+OR\\s+REPLACE\\s+DIRECTORY\\s+(\\w+)\\s+AS\\s+'(.*)'", CI);
    private static final Pattern DROP_DIRECTORY = Pattern.compile("DROP\\s+DIRECTORY\\s+(\\w+)", CI);
    private static final Pattern CREATE_USER = Pattern.compile("CREATE\\s+USER\\s+(\\w+)\\s+IDENTIFIED\\s+BY\\s+\"?([^\"\\s]+)\"?", CI);
    private static final Pattern DROP_PACKAGE = Pattern.compile("DROP\\s+PACKAGE\\s+(BODY\\s+)?([\\w$#.]+)", CI);
    private static final Pattern DROP_TYPE = Pattern.compile("DROP\\s+TYPE\\s+([\\w$#.]+)", CI);
    private static final Pattern CODE_OBJECT = Pattern.compile("CREATE\\s+(OR\\s+REPLACE\\s+)?(FUNCTION|PROCEDURE|TRIGGER)\\s+([\\w$#.\"]+).*", CI);
    private static final Pattern EXTERNAL = Pattern.compile("CREATE\\s+TABLE\\s+([\\w$#.]+)\\s*\\(.*ORGANIZATION\\s+EXTERNAL.*", CI);
    private static final String[][] TYPES = {
        {"\\b(VARCHAR2|CHAR)\\s*\\(\\s*(\\d+)\\s*CHAR\\s*\\)", "$1($2)"},
        {"\\bVARCHAR2\\b", "varchar"},
        {"\\bNUMBER\\b", "numeric"},
        {"\\bCLOB\\b", "text"},
        {"\\bBLOB\\b", "bytea"},
        {"\\bBINARY_FLOAT\\b", "real"},
        {"\\bBINARY_DOUBLE\\b", "double precision"},
        {"\\bDATE\\b", "timestamp(0)"},
        {"\\bDAY\\s*\\(\\s*\\d+\\s*\\)", "DAY"},
        {"\\b([A-Za-z_][\\w$#]*(?:\\.[A-Za-z_][\\w$#]*)?)\\.NEXTVAL\\b", "nextval('$1')"},
    };
    /** Directory objects by upper-case name: they live as long as the host. */
    private static final Map<String, String> DIRECTORIES = new ConcurrentHashMap<>();

    private final Connection pg;

    private TargetConnection(Connection pg) {
        this.pg = pg;
    }

    public static Connection open(String url, String user, String password) throws SQLException {
        Connection pg = DriverManager.getConnection(url, user, password);
        try (Statement st = pg.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS standin; CREATE TABLE IF NOT EXISTS standin.code_objects "
                    + "(name varchar(300), object_type varchar(30), source text, status varchar(10), PRIMARY KEY (name, object_type))");
        }
        return (Connection) Proxy.newProxyInstance(TargetConnection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, new TargetConnection(pg));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            switch (method.getName()) {
            case "createStatement":
                Statement st = (Statement) method.invoke(pg, args);
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Statement.class},
                        new StatementHandler(st));
            case "prepareCall":
                Matcher call = CALL_FN.matcher(((String) args[0]).trim());
                if (call.matches()) {
                    args[0] = "{? = call " + call.group(1) + (call.group(2) == null ? "()" : call.group(2)) + "}";
                }
                return method.invoke(pg, args);
            default:
                return method.invoke(pg, args);
            }
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The PostgreSQL for an Oracle statement that maps one to one. */
    static String translate(String sql) {
        String s = sql.trim();
        Matcher m;
        if (BLOCK.matcher(s).matches()) {
            String body = BLOCK_CALL.matcher(s.replaceAll("(?i)\\bvarchar2\\b", "varchar")).replaceAll(
                    r -> Matcher.quoteReplacement(r.group(1) + r.group(2) + "CALL " + r.group(3)
                            + (r.group(4) == null ? "()" : r.group(4)) + ";"));
            return "DO $standin$ " + body + " $standin$";
        }
        if ((m = CURRENT_SCHEMA.matcher(s)).matches()) {
            return "SET search_path TO " + m.group(1);
        }
        // If the role already exists it is kept with its old password, unlike Oracle, which fails
        // a CREATE USER whose name is taken.
        if ((m = CREATE_USER.matcher(s)).matches()) {
            // roles belong to the whole server, so a user of another database is taken as it is
            return "DO $standin$ BEGIN CREATE ROLE " + m.group(1) + " LOGIN PASSWORD '" + m.group(2).replace("'", "''")
                    + "'; EXCEPTION WHEN duplicate_object THEN NULL; END $standin$; CREATE SCHEMA " + m.group(1)
                    + " AUTHORIZATION " + m.group(1);
        }
        // A package is treated as a schema and dropped with everything in it, so DROP PACKAGE BODY
        // also removes the specification, unlike Oracle, which drops only the body.
        if ((m = DROP_PACKAGE.matcher(s)).matches()) {
            return "DROP SCHEMA " + m.group(2) + " CASCADE";
        }
        if ((m = DROP_TYPE.matcher(s)).matches()) {
            return "DROP TYPE " + m.group(1) + " CASCADE";
        }
        if (s.matches("(?is)(CREATE|ALTER)\\s+TABLE\\b.*")) {
            return replaceAll(s, TYPES);
        }
        if (s.matches("(?is)CREATE\\s+(UNIQUE\\s+)?INDEX\\s+\\w+\\.\\w+\\s+ON\\b.*")) {
            // the index goes into its table's schema without being named there
            return s.replaceFirst("(?i)(INDEX\\s+)\\w+\\.", "$1");
        }
        if (s.matches("(?is)CREATE\\s+SEQUENCE\\b.*")) {
            return s.replaceAll("(?i)\\bNOCYCLE\\b", "NO CYCLE");
        }
        return sql;
    }

    private static String replaceAll(String s, String[][] rules) {
        for (String[] rule : rules) {
            s = Pattern.compile(rule[0], Pattern.CASE_INSENSITIVE).matcher(s).replaceAll(rule[1]);
        }
        return s;
    }

    /** Statements whose Oracle form needs more than a new text run here and return no result. */
    private final class StatementHandler implements InvocationHandler {
        private final Statement st;
        private SQLWarning warning;

        StatementHandler(Statement st) {
            this.st = st;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                if (method.getName().startsWith("execute") && args != null && args.length == 1 && args[0] instanceof String) {
                    String s = ((String) args[0]).trim();
                    if (special(s)) {
                        return method.getName().equals("executeUpdate") ? 0 : method.getName().equals("execute") ? false : null;
                    }
                    args[0] = translate(s);
                } else if (method.getName().equals("getWarnings") && warning != null) {
                    return warning;
                }
                return method.invoke(st, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        private boolean special(String s) throws SQLException, IOException {
            Matcher m;
            // NLS session settings and grants are accepted but never run, so none of them takes
            // effect, unlike Oracle, which applies them.
            if (ACCEPTED.matcher(s).matches()) {
                return true;
            }
            if ((m = DIRECTORY.matcher(s)).matches()) {
                // Directory objects live only in this map while the host runs, unlike Oracle,
                // which keeps them in its data dictionary.
                DIRECTORIES.put(m.group(1).toUpperCase(), m.group(2));
                return true;
            }
            if ((m = DROP_DIRECTORY.matcher(s)).matches()) {
                DIRECTORIES.remove(m.group(1).toUpperCase());
                return true;
            }
            // Oracle compiles a function, procedure or trigger when it is created and warns only
            // if compilation fails. Here the text is stored uncompiled with status INVALID, and
            // every such statement gets the compilation-errors warning.
            if ((m = CODE_OBJECT.matcher(s)).matches() && !s.matches("(?s).*\\$[A-Za-z_]*\\$.*")) {
                String type = m.group(2).toUpperCase().replaceAll("\\s+", " ");
                try (PreparedStatement ps = pg.prepareStatement("INSERT INTO standin.code_objects VALUES (?, ?, ?, 'INVALID') "
                        + "ON CONFLICT (name, object_type) DO UPDATE SET source = EXCLUDED.source")) {
                    ps.setString(1, m.group(3).replace("\"", "").toUpperCase());
                    ps.setString(2, type);
                    ps.setString(3, s);
                    ps.executeUpdate();
                }
                warning = new SQLWarning(type.charAt(0) + type.substring(1).toLowerCase() + " created with compilation errors.");
                return true;
            }
            if ((m = EXTERNAL.matcher(s)).matches()) {
                // The file is read once, when the table is created, unlike Oracle, which reads it
                // on each query, so later changes to the file are not seen.
                externalTable(m.group(1), s);
                return true;
            }
            return false;
        }

        /** Creates the table of the external table's columns and fills it from its file. */
        private void externalTable(String table, String s) throws SQLException, IOException {
            int open = s.indexOf('(');
            int depth = 0;
            int close = open;
            do {
                char c = s.charAt(close++);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            } while (depth > 0);
            String rest = s.substring(close);
            String directory = DIRECTORIES.get(find(rest, "DEFAULT\\s+DIRECTORY\\s+(\\w+)").toUpperCase());
            String records = find(rest, "RECORDS\\s+DELIMITED\\s+BY\\s+'([^']*)'");
            String fields = find(rest, "FIELDS\\s+TERMINATED\\s+BY\\s+'([^']*)'");
            String file = find(rest, "LOCATION\\s*\\(\\s*'([^']*)'");
            try (Statement create = pg.createStatement()) {
                create.execute(translate("CREATE TABLE " + table + " " + s.substring(open, close)));
            }
            String data = Files.readString(Paths.get(directory, file), StandardCharsets.UTF_8);
            try (PreparedStatement insert = pg.prepareStatement("SELECT * FROM " + table + " WHERE false")) {
                int count = insert.getMetaData().getColumnCount();
                String marks = String.join(",", java.util.Collections.nCopies(count, "?"));
                try (PreparedStatement ps = pg.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
                    for (String record : data.split(Pattern.quote(records))) {
                        record = record.replaceAll("^\\r?\\n|\\r?\\n$", "");
                        if (record.isEmpty()) {
                            continue;
                        }
                        String[] values = record.split(Pattern.quote(fields), -1);
                        for (int i = 0; i < count; i++) {
                            String v = i < values.length && !values[i].isEmpty() ? values[i] : null;
                            ps.setObject(i + 1, v, Types.OTHER);
                        }
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
        }

        private String find(String s, String regex) throws SQLException {
            Matcher m = Pattern.compile(regex, CI).matcher(s);
            if (!m.find()) {
                throw new SQLException("External table: no " + regex);
            }
            return m.group(1);
        }
    }
}
