/*
 * Three ordered tests share the static temporary directory and the target repository, and each
 * later test reads folders an earlier one made. The first captures online, cleans, then runs the
 * offline extraction script and captures again from its files through external tables, checking
 * that the captured md_ rows match. It goes on to generate, deploy, unload the source and load
 * through external tables. The second loads that unloaded data again by sending it over SFTP to a
 * local test server, and the third repeats the file capture the same way. After each step the test
 * reads back the settings the host keeps in the migration context map.
 */
package oracle.dbtools.raptor.migration.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.migration.core.MigrationRunnerContext;

/** The steps through external tables over local files, and the data load over SSH. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExternalTableTest extends HostTest {
    /**
     * Static, so one directory serves all three tests: the second and third tests use the data and
     * meta folders the first one creates, which is why the order annotations matter.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void install() throws Exception {
        sampleSource();
        type("migrate install postgresql");
    }

    @Test
    @Order(1)
    void stepsThroughLocalExternalTables() throws Exception {
        // The online capture comes first because its md_ rows are the reference that the
        // file-based capture must reproduce.
        assertTrue(type("migrate capture " + src()).contains("CAPTURE_SUCCESS"));
        // Read before the clean, which empties these rows.
        List<List<List<String>>> online = captured();
        type("migrate clean");
        Path meta = Files.createDirectory(dir.resolve("meta"));
        type("migrate offline postgresql " + meta);
        // The arguments go in this order: user, password, host, port, database, schema list,
        // output folder, field separator, record terminator. The unload script below takes the
        // database before the port.
        run(meta.resolve("extract_postgresql_metadata.sh"), "postgres", "postgres", "localhost", PORT, sourceDb(), "public,hr,sales",
                meta.toString(), "<EOFD>|<EOFD>", "<EOFD><EORD>");
        // the capture reads the files on the database server, as Oracle's would: its user must reach them
        try (Stream<Path> files = Files.walk(dir)) {
            // Passing false as the second argument makes each file readable by every OS user, not
            // only the owner.
            files.map(Path::toFile).forEach(f -> f.setReadable(true, false));
        }
        // Execute permission on a directory lets other users pass through it to the files inside.
        dir.toFile().setExecutable(true, false);
        meta.toFile().setExecutable(true, false);
        // This capture must yield the same rows as the online one, and it records the folder it
        // read under METADATA_DIRECTORY.
        assertTrue(type("migrate capture ext_table " + meta).contains("CAPTURE_SUCCESS"));
        assertEquals(meta.toString(), setting("METADATA_DIRECTORY"));
        assertEquals(online, captured());

        // generate ext_table writes its folder into the JVM working directory, as the parser sets it
        Path workDir = Paths.get(System.getProperty("user.dir"));
        // Comparing snapshots of the working directory before and after finds what generate added.
        // Keeping only folders that hold ddl/oracle_ddl.sql skips any unrelated new entry, and
        // next() throws if none is left.
        Set<Path> before = list(workDir);
        String out = type("migrate generate ext_table " + meta);
        Set<Path> added = list(workDir);
        added.removeAll(before);
        added.removeIf(f -> !Files.exists(f.resolve("ddl/oracle_ddl.sql")));
        Path generated = added.iterator().next();
        assertTrue(out.contains("GENERATE_SUCCESS"), out);
        // Deploy creates the target tables that the external-table load below fills.
        assertTrue(type("migrate deploy ext_table " + meta).contains("DEPLOY_SUCCESS"));

        Path data = Files.createDirectory(dir.resolve("data"));
        // The script writes one file per table into data, and the two later tests read those files
        // again.
        run(generated.resolve("data/postgresql_dataunload.sh"), "postgres", "postgres", "localhost", sourceDb(), PORT, data.toString());
        assertTrue(type("migrate dataload ext_table " + data).contains("DATALOAD_SUCCESS"));
        assertEquals(data.toString(), setting("EXTERNAL_TABLE_DATALOAD_LOCALDIR"));
        // The boolean column arrives as 1 and 0, and Bob's missing dates and note arrive as SQL
        // nulls, not empty strings.
        assertEquals(List.of(List.of("101", "Ann", "1000.50", "2020-01-31 00:00:00", "2021-02-03 04:05:06.123456", "1",
                "says \"hi\", then O'Brien leaves"), Arrays.asList("102", "Bob", "2000.00", null, null, "0", null)),
                rows(target(), "SELECT id, name, salary, hired, updated, active, note FROM hr.emp ORDER BY id"));
        // Only the counts are checked for the other two tables: 2 departments and 1 order.
        assertEquals(List.of(List.of("2", "1")), rows(target(), "SELECT (SELECT count(*) FROM hr.dept)::text, (SELECT count(*) FROM sales.orders)::text"));
        // External tables are named after their table with an _EXT suffix, as in HR.EMP_EXT.
        assertTrue(Files.readString(generated.resolve("ddl/oracle_external_table.sql")).contains("CREATE TABLE HR.EMP_EXT (ID NUMBER(10)"));
    }

    @Test
    @Order(2)
    void dataloadOverSsh() throws Exception {
        // load again: empty the deployed tables and drop the external tables of the local load
        sql(target(), "TRUNCATE hr.dept, hr.emp, sales.orders; DROP TABLE hr.dept_ext, hr.emp_ext, sales.orders_ext");
        Path remote = Files.createDirectory(dir.resolve("remote"));
        // The port is appended after the colon once the server has started, and the same prefix is
        // used again after it stops.
        String load = "migrate dataload " + dir.resolve("data") + " ssh u/p@127.0.0.1:";
        // Because the server serves SFTP on the real file system, the remote folder can be listed
        // afterwards as a local path.
        SshServerFixture ssh = new SshServerFixture("u", "p");
        int port = ssh.start();
        try {
            assertTrue(type(load + port + " " + remote).contains("DATALOAD_SUCCESS"));
            assertEquals(dir.resolve("data").toString(), setting("DATALOAD_SOURCE_DIRECTORY"));
            // Each table's file is sent under its own name, the same names the unload script
            // wrote.
            assertEquals(Set.of("HR.DEPT.txt", "HR.EMP.txt", "SALES.ORDERS.txt"),
                    list(remote).stream().map(f -> f.getFileName().toString()).collect(Collectors.toSet()));
            assertEquals(List.of(List.of("101"), List.of("102")), rows(target(), "SELECT id FROM hr.emp ORDER BY id"));

            // a failed transfer stops the load, with its reason
            sql(target(), "TRUNCATE hr.dept, hr.emp, sales.orders; DROP TABLE hr.dept_ext, hr.emp_ext, sales.orders_ext");
            // missing/remote does not exist, so the transfer fails before any file lands.
            String failed = type("migrate dataload ext_table " + dir.resolve("data") + " ssh u/p@127.0.0.1:" + port + " "
                    + dir.resolve("missing/remote"));
            assertTrue(failed.contains("Data load failed.\nSSH_FX_NO_SUCH_FILE"), failed);
            // The failed load still leaves the source folder setting at the data directory.
            assertEquals(dir.resolve("data").toString(), setting("DATALOAD_SOURCE_DIRECTORY"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails, and the check after
            // this block relies on the server being down.
            ssh.stop();
        }

        // nothing listens on the port of the stopped server
        String out = type(load + port + " " + remote);
        // With the server stopped, the same command must report the refused connection as a
        // message. The check for "\tat " makes sure no stack trace is printed with it.
        assertTrue(out.contains("Data load failed.") && out.contains("Connection refused"), out);
        assertFalse(out.contains("\tat "), out);
    }

    @Test
    @Order(3)
    void captureOverSsh() throws Exception {
        // A separate remote folder keeps the metadata files apart from the data files sent in the
        // previous test.
        Path remote = Files.createDirectory(dir.resolve("remote_meta"));
        String capture = " ssh u/p@127.0.0.1:";
        SshServerFixture ssh = new SshServerFixture("u", "p");
        int port = ssh.start();
        try {
            // Clean before each capture, so that each capture starts on an empty repository.
            type("migrate clean");
            assertTrue(type("migrate capture ext_table " + dir.resolve("meta") + capture + port + " " + remote).contains("CAPTURE_SUCCESS"));
            assertEquals(dir.resolve("meta").toString(), setting("METADATA_DIRECTORY"));
            // a failed transfer stops the capture, with its reason
            type("migrate clean");
            String failed = type("migrate capture ext_table " + dir.resolve("meta") + capture + port + " " + dir.resolve("missing/remote"));
            assertTrue(failed.contains("Capture failed.\nSSH_FX_NO_SUCH_FILE"), failed);
        } finally {
            ssh.stop();
        }
    }

    /**
     * The context is a process-wide singleton, so the test reads the same map the host wrote
     * during the last command.
     */
    private static String setting(String key) {
        return MigrationRunnerContext.getInstance().getMigrationContextMap().get(key);
    }

    /** The CAPTURED md_ rows without their ids. */
    private static List<List<List<String>>> captured() throws Exception {
        // Ids differ between two captures, so removing id, project_id and connection_id from each
        // row's JSON lets rows from separate runs compare equal. ORDER BY 1 fixes the row order
        // for the comparison.
        List<List<List<String>>> all = new ArrayList<>();
        for (String t : new String[] {"schemas", "tables", "columns", "constraints", "indexes", "sequences", "views", "functions", "triggers"}) {
            all.add(rows(target(), "SELECT (to_jsonb(x) - 'id' - 'project_id' - 'connection_id')::text FROM md_" + t + " x ORDER BY 1"));
        }
        return all;
    }

    /**
     * Lists only the folder's direct entries. The try block closes the directory stream that
     * Files.list opens.
     */
    private static Set<Path> list(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.collect(Collectors.toSet());
        }
    }
}
