package oracle.dbtools.raptor.migration.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.PGConnection;

/** The data load: all steps in one command, then again online and from CSV files into the emptied tables. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataloadTest extends HostTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void sample() throws Exception {
        sampleSource();
    }

    @Test
    @Order(1)
    void migrateRunsEveryStepOnceAndLoadsTheRows() throws Exception {
        // the one-step form writes its scripts into the directory the host was started in
        String started = System.setProperty("user.dir", dir.toString());
        try {
            assertTrue(type("migrate " + src()).contains("Current Status -> DATALOAD_SUCCESS"));
            assertLoaded();
            assertTrue(type("migrate " + src()).contains("The data load is already done (status DATALOAD_SUCCESS)."));
        } finally {
            System.setProperty("user.dir", started);
        }
    }

    @Test
    @Order(2)
    void onlineLoadCopiesTheSourceRows() throws Exception {
        // into the tables still full: the load fails, and the repository is still found
        assertTrue(type("migrate dataload " + src()).contains("Data load failed."));
        assertEquals("Current Status -> DATALOAD_FAILED\n", type("migrate status"));
        empty();
        assertTrue(type("migrate dataload " + src()).contains("Current Status -> DATALOAD_SUCCESS"));
        assertLoaded();
    }

    /** The files' headers are the source column names, so a column renamed by convert is not found. */
    @Test
    @Order(3)
    void loadFromCsvFilesNeedsTheConvertedColumnNames() throws Exception {
        empty();
        Path csv = Files.createDirectories(dir.resolve("csv"));
        csv(csv, "HR.DEPT", "select * from hr.dept");
        csv(csv, "HR.EMP", "select id, dept_id, name, salary, hired, updated, active::int as active, note from hr.emp");
        csv(csv, "SALES.ORDERS", "select * from sales.orders");
        String out = type("migrate dataload " + csv);
        assertTrue(out.contains("Data load failed.") && out.contains("Column date not found in SALES.ORDERS"), out);

        empty();
        csv(csv, "SALES.ORDERS", "select id, emp_id, amount, \"date\" as date_ from sales.orders");
        assertTrue(type("migrate dataload " + csv).contains("Current Status -> DATALOAD_SUCCESS"));
        assertLoaded();
    }

    /** As psql's \copy (query) to file csv header writes it. */
    private static void csv(Path csv, String table, String query) throws Exception {
        try (Writer w = Files.newBufferedWriter(csv.resolve(table + ".txt"))) {
            source().unwrap(PGConnection.class).getCopyAPI().copyOut("COPY (" + query + ") TO STDOUT (FORMAT csv, HEADER)", w);
        }
    }

    private static void empty() throws Exception {
        sql(target(), "DELETE FROM sales.orders; DELETE FROM hr.emp; DELETE FROM hr.dept");
    }

    private static void assertLoaded() throws Exception {
        assertEquals(List.of(List.of("2", "2", "1")), rows(target(),
                "SELECT (SELECT count(*) FROM hr.dept), (SELECT count(*) FROM hr.emp), (SELECT count(*) FROM sales.orders)"));
        assertEquals(List.of(List.of("2020-01-31 00:00:00", "2021-02-03 04:05:06.123456", "says \"hi\", then O'Brien leaves"),
                Arrays.asList(null, null, null)), rows(target(), "SELECT hired, updated, note FROM hr.emp ORDER BY id"));
    }
}
