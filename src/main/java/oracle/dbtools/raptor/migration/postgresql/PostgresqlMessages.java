package oracle.dbtools.raptor.migration.postgresql;

import java.util.ResourceBundle;

/**
 * Messages of the PostgreSQL migration steps, read from PostgresqlMessages.properties.
 */
public class PostgresqlMessages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(PostgresqlMessages.class.getName());

    public static String getString(String key) {
        return BUNDLE.getString(key);
    }
}
