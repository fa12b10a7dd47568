/*
 * Convert on the sample source first records capture and convert rows. Reports are then written
 * for one step, named by the prefix capt, and for all steps. A missing output folder is reported,
 * and so is a connect string in place of a folder.
 */
package oracle.dbtools.raptor.migration.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportTest extends HostTest {
    /**
     * A per-test directory, since this class has only one test.
     */
    @TempDir
    Path dir;

    @Test
    void reportsOfAStepAndOfAll() throws Exception {
        sampleSource();
        type("migrate convert " + src());
        assertTrue(type("migrate report capt " + dir).contains("migration_report_capture.txt"));
        List<String> capture = Files.readAllLines(dir.resolve("migration_report_capture.txt"));
        // One header line plus the single capture row.
        assertEquals(2, capture.size());
        assertTrue(capture.get(1).startsWith("\"CAPTURE\",\"Online Metadata Capture\",\"SUCCESS\""), capture.get(1));

        type("migrate report " + dir);
        List<String> all = Files.readAllLines(dir.resolve("migration_report_all.txt"));
        // The first comma-separated field of each line is the step: the header first, then one
        // line for each step that ran.
        assertEquals(List.of("STEP", "\"CAPTURE\"", "\"CONVERT\""), all.stream().map(l -> l.split(",")[0]).toList());

        assertTrue(type("migrate report dataload " + dir + "/nothere").contains("does not exist"));
        assertTrue(type("migrate report " + src()).contains("Coming soon"));
    }
}
