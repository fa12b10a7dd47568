package oracle.dbtools.raptor.migration.core.utils;

/**
 * Text constants of the migration output.
 */
public final class Strings {
    public static final String NEW_LINE = "\n";
    public static final String NEW_LINE_2 = NEW_LINE + NEW_LINE;

    private Strings() {
    }
}
