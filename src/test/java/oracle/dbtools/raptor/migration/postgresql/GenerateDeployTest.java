/*
 * Two ordered tests run against the shared temporary directory after the repository is installed.
 * The first generates from the live source, finds the folder generate wrote, and checks key DDL
 * lines and the bridge line in the data-load script. It then runs the generated unload script into
 * a rows folder and compares each file byte for byte. The second deploys and checks the result
 * through PostgreSQL's catalogs.
 */
package oracle.dbtools.raptor.migration.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GenerateDeployTest extends HostTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void install() throws Exception {
        sampleSource();
        type("migrate install postgresql");
    }

    @Test
    @Order(1)
    void generateWritesTheScriptsAndTheUnloadRuns() throws Exception {
        assertTrue(type("migrate generate " + dir + " " + src()).contains("GENERATE_SUCCESS"));
        Path out;
        try (var folders = Files.list(dir)) {
            // The rows folder this test creates later under the same directory is left out, so the
            // folder picked is one that generate made.
            out = folders.filter(f -> f.toFile().isDirectory() && !f.endsWith("rows")).findFirst().orElseThrow();
        }
        String ddl = Files.readString(out.resolve("ddl/oracle_ddl.sql"));
        for (String s : new String[] {"CREATE USER HR IDENTIFIED BY oracle;", "CREATE SEQUENCE HR.EMP_SEQ START WITH 103 ",
                "CREATE TABLE HR.EMP (ID NUMBER(10) DEFAULT HR.EMP_SEQ.NEXTVAL NOT NULL,", "CREATE TABLE SALES.ORDERS (",
                "ALTER TABLE HR.EMP ADD CONSTRAINT EMP_PKEY PRIMARY KEY (ID);", "ALTER TABLE HR.DEPT ADD CONSTRAINT DEPT_NAME_KEY UNIQUE (NAME);",
                "FOREIGN KEY (DEPT_ID) REFERENCES HR.DEPT (ID) ON DELETE CASCADE;", "ADD CONSTRAINT EMP_SALARY_CHECK CHECK (",
                "CREATE INDEX HR.EMP_NAME_IDX ON HR.EMP (NAME);", "CREATE OR REPLACE VIEW HR.EMP_VIEW AS "}) {
            assertTrue(ddl.contains(s), s + " in\n" + ddl);
        }
        // The boolean column is read through active::int, so the bridge query moves it as 1 or 0.
        assertTrue(Files.readString(out.resolve("data/postgresql_dataload.sql"))
                .contains("bridge EMP as \"&&JDBCCON\"(select id, dept_id, name, salary, hired, updated, active::int, note from hr.emp)"));

        // run as a user would, in a terminal: the password is the script's argument, psql asks for none
        Path rows = Files.createDirectories(dir.resolve("rows"));
        // run gives the script a terminal but no input, so if psql asked for a password the run
        // would time out and fail.
        run(out.resolve("data/postgresql_dataunload.sh"), "postgres", "postgres", "localhost", sourceDb(), PORT, rows.toString());
        try (var files = Files.list(rows)) {
            assertEquals(List.of("HR.DEPT.txt", "HR.EMP.txt", "SALES.ORDERS.txt"),
                    files.map(f -> f.getFileName().toString()).sorted().toList());
        }
        assertEquals("1<EOFD>|<EOFD>Sales<EOFD><EORD>2<EOFD>|<EOFD>Research<EOFD><EORD>", Files.readString(rows.resolve("HR.DEPT.txt")));
        // A null leaves an empty field between separators. For example, Bob's hired and updated
        // give 2000.00<EOFD>|<EOFD><EOFD>|<EOFD><EOFD>|<EOFD>0, and his null note gives
        // <EOFD><EOFD><EORD> at the end.
        assertEquals("101<EOFD>|<EOFD>1<EOFD>|<EOFD>Ann<EOFD>|<EOFD>1000.50<EOFD>|<EOFD>2020-01-31<EOFD>|<EOFD>2021-02-03 04:05:06.123456"
                + "<EOFD>|<EOFD>1<EOFD>|<EOFD>says \"hi\", then O'Brien leaves<EOFD><EORD>102<EOFD>|<EOFD>2<EOFD>|<EOFD>Bob<EOFD>|<EOFD>"
                + "2000.00<EOFD>|<EOFD><EOFD>|<EOFD><EOFD>|<EOFD>0<EOFD>|<EOFD><EOFD><EORD>", Files.readString(rows.resolve("HR.EMP.txt")));
    }

    @Test
    @Order(2)
    void deployCreatesTheObjects() throws Exception {
        assertTrue(type("migrate deploy " + dir + " " + src()).contains("DEPLOY_SUCCESS"));
        // information_schema.tables lists views too, which is why hr.emp_view appears next to the
        // three tables.
        assertEquals(List.of(List.of("hr.dept"), List.of("hr.emp"), List.of("hr.emp_view"), List.of("sales.orders")),
                rows(target(), "SELECT table_schema || '.' || table_name FROM information_schema.tables"
                        + " WHERE table_schema IN ('hr', 'sales') ORDER BY 1"));
        // The codes c, f, p and u are check, foreign key, primary key and unique constraints. All
        // four kinds must exist in the hr schema.
        assertEquals(List.of(List.of("c"), List.of("f"), List.of("p"), List.of("u")), rows(target(),
                "SELECT DISTINCT contype::text FROM pg_constraint WHERE connamespace = 'hr'::regnamespace ORDER BY 1"));
        assertEquals(List.of(List.of("emp_name_idx")), rows(target(), "SELECT indexname FROM pg_indexes WHERE indexname = 'emp_name_idx'"));
    }
}
