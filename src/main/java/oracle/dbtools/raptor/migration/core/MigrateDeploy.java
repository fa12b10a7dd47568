package oracle.dbtools.raptor.migration.core;

/**
 * The deploy step: the generated objects created in the target.
 */
public interface MigrateDeploy {
    void runDeploy();
}
