/*
 * Each log call opens the file, appends the text and closes it again, so nothing stays open
 * between calls.
 */
package oracle.dbtools.raptor.migration.core.logging;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Appends the migration's output to migration.log in the working directory.
 */
public class MigrationLogService {
    /**
     * Resolved once, when the object is made, so a later change of user.dir does not move the log.
     */
    private final Path m_logFile = Paths.get(System.getProperty("user.dir"), "migration.log");

    public void log(String text) {
        try {
            // CREATE makes the file on the first write and APPEND keeps earlier text; an
            // IOException is logged, not thrown.
            Files.writeString(m_logFile, text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            oracle.dbtools.util.Logger.severe(MigrationLogService.class, "Log not written", e);
        }
    }
}
