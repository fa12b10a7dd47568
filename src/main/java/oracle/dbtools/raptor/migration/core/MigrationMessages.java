package oracle.dbtools.raptor.migration.core;

import java.util.ResourceBundle;

/**
 * Reasons and solutions of the migration checks, read from MigrationMessages.properties.
 */
public class MigrationMessages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(MigrationMessages.class.getName());

    public static String getString(String key) {
        return BUNDLE.getString(key);
    }
}
