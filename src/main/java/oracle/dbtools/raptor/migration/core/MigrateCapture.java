package oracle.dbtools.raptor.migration.core;

/**
 * The capture step of a source database: online from its connection or offline from files.
 */
public interface MigrateCapture {
    void runCapture();

    void runOfflineCapture();
}
