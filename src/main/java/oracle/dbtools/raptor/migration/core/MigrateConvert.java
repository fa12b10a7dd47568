package oracle.dbtools.raptor.migration.core;

/**
 * The convert step: the captured model made into an Oracle model.
 */
public interface MigrateConvert {
    void runConvert();
}
