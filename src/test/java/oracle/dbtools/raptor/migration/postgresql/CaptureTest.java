/*
 * End-to-end tests of PostgreSQL capture run through the host's command line: the sample source is
 * filled and the repository installed once, then tests capture online, offline from extracted
 * files, or after a refused login, and compare the captured model with one fixed list. The preview
 * test checks the written CSV file and that previewing leaves no extra source session. All tests
 * share one target repository, so those needing an empty project start with migrate clean.
 */
package oracle.dbtools.raptor.migration.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptureTest extends HostTest {

    /**
     * Runs once for the class, so every test sees the same source data and installed repository.
     */
    @BeforeAll
    static void fill() throws Exception {
        sampleSource();
        type("migrate install postgresql");
    }

    /** The CAPTURED model, one line per object, without the connection's own details. */
    private static List<String> captured() throws Exception {
        // Flattens the captured model into sortable lines, one per object; columns are kept only
        // for table emp to keep the expected list short, and concat_ws skips null parts.
        return rows(target(), "SELECT s FROM (SELECT 'schema ' || schema_name s FROM md_schemas"
                + " UNION ALL SELECT 'table ' || schema_name || '.' || table_name || ' ' || num_rows FROM md_tables"
                + " UNION ALL SELECT concat_ws(' ', 'column', table_name || '.' || column_name, data_type, char_length,"
                + " numeric_precision, numeric_scale, nullable, default_value) FROM md_columns"
                + " UNION ALL SELECT concat_ws(' ', 'constraint', constraint_type, constraint_name, column_names, ref_schema_name,"
                + " ref_table_name, ref_column_names, delete_rule, check_condition) FROM md_constraints"
                + " UNION ALL SELECT concat_ws(' ', 'index', index_name, is_unique, column_names) FROM md_indexes"
                + " UNION ALL SELECT concat_ws(' ', 'sequence', sequence_name, start_value, increment_by, last_value) FROM md_sequences"
                + " UNION ALL SELECT 'view ' || view_name || ' ' || (definition LIKE 'SELECT%') FROM md_views"
                + " UNION ALL SELECT concat_ws(' ', 'function', function_name, function_kind, arguments, return_type, language,"
                + " (definition LIKE 'CREATE OR REPLACE FUNCTION%')::text) FROM md_functions"
                + " UNION ALL SELECT concat_ws(' ', 'trigger', trigger_name, action_timing, events, orientation, function_schema,"
                + " function_name) FROM md_triggers) m WHERE s NOT LIKE 'column %' OR s LIKE 'column emp.%' ORDER BY s")
                .stream().map(r -> r.get(0)).toList();
    }

    /**
     * Sorted as ORDER BY s sorts; for example 'column emp.salary numeric 10 2 Y' is type numeric,
     * no char length, precision 10, scale 2, nullable Y, no default.
     */
    private static final List<String> SAMPLE = List.of("column emp.active boolean Y true", "column emp.dept_id integer Y",
            "column emp.hired date Y", "column emp.id integer N nextval('hr.emp_seq'::regclass)",
            "column emp.name character varying 50 N", "column emp.note text Y", "column emp.salary numeric 10 2 Y",
            "column emp.updated timestamp without time zone Y", "constraint C emp_salary_check (salary > (0)::numeric)",
            "constraint P dept_pkey id", "constraint P emp_pkey id", "constraint P orders_pkey id",
            "constraint R emp_dept_id_fkey dept_id hr dept id CASCADE", "constraint R orders_emp_id_fkey emp_id hr emp id NO ACTION",
            "constraint U dept_name_key name", "function emp_stamp FUNCTION trigger plpgsql true",
            "function raise FUNCTION p numeric numeric plpgsql true", "index emp_name_idx N name", "schema hr", "schema public",
            "schema sales", "sequence dept_id_seq 1 1 2", "sequence emp_seq 100 1 102", "table hr.dept 2", "table hr.emp 2",
            "table sales.orders 1", "trigger emp_stamp BEFORE INSERT OR UPDATE ROW hr emp_stamp", "view emp_view true");

    @Test
    void onlineCapture() throws Exception {
        type("migrate clean");
        assertTrue(type("migrate capture " + src()).contains("Current Status -> CAPTURE_SUCCESS"));
        assertEquals(SAMPLE, captured());
    }

    @Test
    void extractThenOfflineCapture(@TempDir Path dir) throws Exception {
        type("migrate offline postgresql " + dir);
        Path meta = dir.resolve("meta");
        // Runs the script that migrate offline wrote into dir, passing among others the schema
        // list and the meta folder that the capture then reads.
        run(dir.resolve("extract_postgresql_metadata.sh"), "postgres", "postgres", "localhost", PORT, sourceDb(), "hr,public,sales",
                meta.toString());
        type("migrate clean");
        String out = type("migrate capture " + meta);
        // The offline capture must reach CAPTURE_SUCCESS and list its offline step as SUCCESS, and
        // comparing with SAMPLE shows it yields the same model as online.
        assertTrue(out.contains("Current Status -> CAPTURE_SUCCESS") && out.matches("(?s).*CAPTURE +Offline Metadata Capture +SUCCESS.*"), out);
        assertEquals(SAMPLE, captured());
    }

    @Test
    void wrongPasswordThenCaptureOnce() throws Exception {
        type("migrate clean");
        // Only the password in the connect string changes, so the refusal comes from
        // authentication, and the repository must stay empty.
        String refused = type("migrate capture " + src().replace("postgres/postgres@", "postgres/wrong@"));
        assertTrue(refused.contains("Cannot connect") && refused.contains("password authentication failed"), refused);
        assertEquals("0", rows(target(), "SELECT count(*) FROM md_tables").get(0).get(0));
        type("migrate capture " + src());
        // A capture at status CAPTURE_SUCCESS is refused rather than run again.
        assertTrue(type("migrate capture " + src()).contains("already at status CAPTURE_SUCCESS"));
    }

    @Test
    void preview(@TempDir Path dir) throws Exception {
        String workingDirectory = System.getProperty("user.dir");
        // Preview writes into user.dir, so it points at the new temporary folder and is restored
        // in finally.
        System.setProperty("user.dir", dir.toString());
        try {
            type("SET SQLFORMAT CSV");
            String console = type("migrate preview " + src());
            Path file = Files.list(dir).findFirst().orElseThrow();
            assertTrue(file.getFileName().toString().matches("PostgreSQL_Preview.*\\.csv"), file.toString());
            assertEquals(console, Files.readString(file));
            assertTrue(console.startsWith("3\nhr, public, sales\n") && console.contains("\"emp\",\"2\""), console);

            // a preview closes the source connections it opens; the host keeps the one its connect opened
            String open = "SELECT count(*) FROM pg_stat_activity WHERE datname = current_database()";
            int before = Integer.parseInt(rows(source(), open).get(0).get(0));
            type("migrate preview " + src());
            // Polls up to 50 times, 100 ms apart, while the count is above before + 1, giving
            // closed sessions time to leave pg_stat_activity.
            for (int i = 0; i < 50 && Integer.parseInt(rows(source(), open).get(0).get(0)) > before + 1; i++) {
                Thread.sleep(100);
            }
            assertEquals(String.valueOf(before + 1), rows(source(), open).get(0).get(0));
        } finally {
            System.setProperty("user.dir", workingDirectory);
        }
    }
}
