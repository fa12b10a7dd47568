package oracle.dbtools.raptor.migration.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import oracle.dbtools.host.Main;
import oracle.dbtools.host.TargetConnection;

/**
 * Each test class gets a fresh target and a fresh source database on the test server
 * (run-tests.sh starts it), and types lines into the host as a user would.
 */
abstract class HostTest {
    static final String PORT = System.getenv().getOrDefault("PGTEST_PORT", "54329");
    static final String SERVER = "jdbc:postgresql://localhost:" + PORT + "/";
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static Connection target;
    private static Connection source;
    private static String sourceDb;
    private static Main host;

    @BeforeAll
    static void databases(org.junit.jupiter.api.TestInfo info) throws Exception {
        String name = info.getTestClass().get().getSimpleName().toLowerCase();
        // a '$' in the name, as a database's name may hold
        sourceDb = "s$" + name;
        try (Connection admin = DriverManager.getConnection(SERVER + "postgres", "postgres", "postgres");
                Statement st = admin.createStatement()) {
            for (String db : new String[] {"t_" + name, sourceDb}) {
                st.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
                st.execute("CREATE DATABASE " + db);
            }
        }
        target = TargetConnection.open(SERVER + "t_" + name, "postgres", "postgres");
        source = DriverManager.getConnection(SERVER + sourceDb, "postgres", "postgres");
        host = new Main(target, new PrintStream(OUT, true, StandardCharsets.UTF_8));
    }

    @AfterAll
    static void close() throws SQLException {
        target.close();
        source.close();
    }

    static Connection target() {
        return target;
    }

    static Connection source() {
        return source;
    }

    /** The source as typed in a migrate command. */
    static String src() {
        return "postgres/postgres@" + SERVER + sourceDb;
    }

    static String sourceDb() {
        return sourceDb;
    }

    /** Runs a script that the project wrote in a terminal, as a user would; one that waits for input fails. */
    static void run(Path script, String... args) throws Exception {
        StringBuilder command = new StringBuilder("bash '" + script + "'");
        for (String arg : args) {
            command.append(" '").append(arg).append("'");
        }
        Process p = new ProcessBuilder("script", "-qec", command.toString(), "/dev/null")
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).redirectErrorStream(true).start();
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail(script + " waits for input");
        }
        String log = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.exitValue(), log);
    }

    /** Hands the line to the host as typed and returns what the host printed. */
    static String type(String line) {
        OUT.reset();
        host.type(line);
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /** Fills the source with the sample: two schemas holding every kind of object the migration moves. */
    static void sampleSource() throws IOException, SQLException {
        try (InputStream in = HostTest.class.getResourceAsStream("/sample_source.sql")) {
            sql(source, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static void sql(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    static List<List<String>> rows(Connection c, String sql) throws SQLException {
        List<List<String>> rows = new ArrayList<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
