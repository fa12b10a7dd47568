package oracle.dbtools.raptor.migration.core;

/**
 * The generate step: Oracle scripts written into a script directory.
 */
public interface MigrateGenerate {
    void runGenerate();

    void setSqlScriptDirectory(String sqlScriptDirectory);
}
