package oracle.dbtools.raptor.migration.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of the migrate commands, shared by every command for as long as the host runs.
 */
public final class MigrationRunnerContext {
    private static final MigrationRunnerContext s_instance = new MigrationRunnerContext();
    private final Map<String, String> m_migrationContextMap = new HashMap<String, String>();

    private MigrationRunnerContext() {
    }

    public static MigrationRunnerContext getInstance() {
        return s_instance;
    }

    public static MigrationRunnerContext getCurrentMigrationContext() {
        return s_instance;
    }

    public Map<String, String> getMigrationContextMap() {
        return m_migrationContextMap;
    }
}
