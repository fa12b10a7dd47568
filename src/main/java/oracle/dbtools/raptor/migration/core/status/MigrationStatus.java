/*
 * Reads and writes the single status row of the repository's migration_status table and checks how
 * complete the repository is. One shared instance is handed out, and every getInstance call
 * rebinds it to the given connection, so each later call uses the connection passed last. Each
 * step setter replaces the row through setStatus; the status reader gives null when the table is
 * empty or the query fails.
 */
package oracle.dbtools.raptor.migration.core.status;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.util.Logger;

/**
 * The current status of the migration, kept in the repository's migration_status table. It is null
 * without a repository and after the repository is emptied.
 */
public class MigrationStatus {
    private static MigrationStatus s_instance;
    private Connection m_conn;

    /**
     * Creates the shared instance on first use and overwrites its connection on every call, even
     * when one was already set.
     */
    public static MigrationStatus getInstance(Connection conn) {
        if (s_instance == null) {
            s_instance = new MigrationStatus();
        }
        s_instance.m_conn = conn;
        return s_instance;
    }

    public String getCurrentMigrationStatus() {
        try (PreparedStatement ps = m_conn.prepareStatement("SELECT status FROM migration_status");
                ResultSet rs = ps.executeQuery()) {
            // Only the first row is read; with no row, or on any SQL error, the result is null.
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Clearing the table before the insert leaves exactly one row after a successful call; a
     * failure is logged, not thrown, so the caller does not see it.
     */
    private void setStatus(String status) {
        try (PreparedStatement delete = m_conn.prepareStatement("DELETE FROM migration_status");
                PreparedStatement insert = m_conn.prepareStatement("INSERT INTO migration_status (status) VALUES (?)")) {
            delete.executeUpdate();
            insert.setString(1, status);
            insert.executeUpdate();
        } catch (SQLException e) {
            Logger.severe(MigrationStatus.class, "Status " + status + " not recorded", e);
        }
    }

    public void setCaptureStatusSuccess() {
        setStatus("CAPTURE_SUCCESS");
    }

    public void setCaptureStatusFailed() {
        setStatus("CAPTURE_FAILED");
    }

    public void setConvertStatusSuccess() {
        setStatus("CONVERT_SUCCESS");
    }

    public void setConvertStatusFailed() {
        setStatus("CONVERT_FAILED");
    }

    public void setConvertStatusCleared() {
        setStatus("CONVERT_CLEARED");
    }

    public void setTranslateStatusSuccess() {
        setStatus("TRANSLATE_SUCCESS");
    }

    public void setGenerateStatusSuccess() {
        setStatus("GENERATE_SUCCESS");
    }

    public void setGenerateStatusFailed() {
        setStatus("GENERATE_FAILED");
    }

    public void setGenerateStatusCleared() {
        setStatus("GENERATE_CLEARED");
    }

    public void setDeployStatusSuccess() {
        setStatus("DEPLOY_SUCCESS");
    }

    public void setDeployStatusFailed() {
        setStatus("DEPLOY_FAILED");
    }

    public void setDataloadStatusSuccess() {
        setStatus("DATALOAD_SUCCESS");
    }

    public void setDataloadStatusFailed() {
        setStatus("DATALOAD_FAILED");
    }

    /**
     * SUCCESS when the query finds every repository object, INSTALL when it finds none, FAILED when
     * it finds some; the query gives the number found and the number expected.
     */
    public String getMigrationRepositoryStatus(String query) {
        try (PreparedStatement ps = m_conn.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            // Column 1 is the number found, column 2 the number expected: 0 of 12 gives INSTALL,
            // 12 of 12 SUCCESS, 7 of 12 FAILED; zero is checked first, so 0 of 0 also gives
            // INSTALL.
            rs.next();
            int found = rs.getInt(1);
            return found == 0 ? "INSTALL" : found == rs.getInt(2) ? "SUCCESS" : "FAILED";
        } catch (SQLException e) {
            // An SQL error counts as FAILED, never INSTALL.
            Logger.severe(MigrationStatus.class, "Repository not checked", e);
            return "FAILED";
        }
    }

    /**
     * Same value as getCurrentMigrationStatus.
     */
    public String runStatus() {
        return getCurrentMigrationStatus();
    }
}
