/*
 * Tests conversion and translation of the PostgreSQL sample, with an extra table holding one
 * column per common type plus reserved and clashing names, added before the repository is
 * installed. The converted columns, check constraint, view, function and trigger are compared with
 * fixed Oracle text. Both tests start from migrate clean and show that a later step first runs the
 * steps it needs.
 */
package oracle.dbtools.raptor.migration.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConvertTranslateTest extends HostTest {

    @BeforeAll
    static void fill() throws Exception {
        sampleSource();
        // "order" becomes ORDER_, and "Total" and "TOTAL" both uppercase to TOTAL, so the second
        // becomes TOTAL_2; the serial id gets a sequence default.
        sql(source(), "CREATE TABLE hr.types (id serial, i integer, b bigint, s smallint, n numeric(12,2), nn numeric, r real,"
                + " d double precision, f boolean DEFAULT true, v varchar(20), vn varchar, c char(3), t text, y bytea, dt date,"
                + " ts timestamp DEFAULT now(), tz timestamptz, tm time, u uuid, j jsonb, \"order\" int, \"Total\" int, \"TOTAL\" int)");
        type("migrate install postgresql");
    }

    /**
     * Joins each row's values with ' | ' and the rows with newlines, so a whole result compares as
     * one string.
     */
    private static String column(String sql) throws Exception {
        return rows(target(), sql).stream().map(r -> String.join(" | ", r)).collect(Collectors.joining("\n"));
    }

    @Test
    void convertOnEmptyProjectCapturesFirst() throws Exception {
        type("migrate clean");
        assertTrue(type("migrate convert " + src()).contains("CONVERT_SUCCESS"));
        assertEquals(String.join("\n", "ID | NUMBER(10) | HR.TYPES_ID_SEQ.NEXTVAL", "I | NUMBER(10) | null", "B | NUMBER(19) | null",
                "S | NUMBER(5) | null", "N | NUMBER(12,2) | null", "NN | NUMBER | null", "R | BINARY_FLOAT | null",
                "D | BINARY_DOUBLE | null", "F | NUMBER(1) | 1", "V | VARCHAR2(20 CHAR) | null", "VN | CLOB | null",
                "C | CHAR(3 CHAR) | null", "T | CLOB | null", "Y | BLOB | null", "DT | DATE | null",
                "TS | TIMESTAMP(6) | CURRENT_TIMESTAMP", "TZ | TIMESTAMP(6) WITH TIME ZONE | null", "TM | VARCHAR2(15 CHAR) | null",
                "U | VARCHAR2(36) | null", "J | CLOB | null", "ORDER_ | NUMBER(10) | null", "TOTAL | NUMBER(10) | null",
                "TOTAL_2 | NUMBER(10) | null"),
                column("SELECT oracle_name, data_type, coalesce(default_value, 'null') FROM md_columns"
                        + " WHERE type = 'CONVERTED' AND table_name = 'types' ORDER BY column_position"));
        // The source check (salary > (0)::numeric) loses its cast and becomes (salary > (0)).
        assertEquals("(salary > (0))", column("SELECT check_condition FROM md_constraints WHERE type = 'CONVERTED' AND constraint_type = 'C'"));
    }

    @Test
    void translateAfterCaptureRunsConvertFirst() throws Exception {
        type("migrate clean");
        type("migrate capture " + src());
        // No source is given here, so translate works on the captured model and runs the convert
        // step first.
        assertTrue(type("migrate translate").contains("Current Status -> TRANSLATE_SUCCESS"));
        String view = column("SELECT definition FROM md_views WHERE type = 'CONVERTED'");
        assertTrue(view.contains("CAST(emp.salary AS NUMERIC(10)) AS pay") && view.contains("emp.hired < CURRENT_TIMESTAMP")
                && view.endsWith("FETCH FIRST 10 ROWS ONLY"), view);
        // The translated view text is run as a query on the source database and must return the
        // one expected row there too.
        assertEquals(List.of(List.of("101", "Ann", "1001")), rows(source(), view));
        assertEquals("CREATE OR REPLACE FUNCTION HR.RAISE (p NUMBER) RETURN NUMBER IS\nBEGIN\n  RETURN p * 1.1;\nEND;",
                column("SELECT definition FROM md_functions WHERE type = 'CONVERTED' AND definition IS NOT NULL"));
        assertEquals("CREATE OR REPLACE TRIGGER HR.EMP_STAMP BEFORE INSERT OR UPDATE ON HR.EMP FOR EACH ROW\nBEGIN\n"
                + "  :NEW.updated := CURRENT_TIMESTAMP;\nEND;", column("SELECT definition FROM md_triggers WHERE type = 'CONVERTED'"));
    }
}
