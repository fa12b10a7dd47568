package oracle.dbtools.raptor.migration.postgresql.scriptrunner.commands;

import java.util.ResourceBundle;

/**
 * Help texts of the MIGRATE command, read from HelpMessages.properties.
 */
public class HelpMessages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(HelpMessages.class.getName());

    public static String getString(String key) {
        return BUNDLE.getString(key);
    }
}
