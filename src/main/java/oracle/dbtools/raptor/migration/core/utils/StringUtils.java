package oracle.dbtools.raptor.migration.core.utils;

/**
 * Quoting of values put into SQL and command text.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static String addSingleQuotes(String value) {
        return "'" + value + "'";
    }

    public static String addDoubleQuotes(String value) {
        return "\"" + value + "\"";
    }

    /** The value without one single quote at each end where it has one. */
    public static String trimSingleQuotes(String value) {
        return value.replaceAll("^'|'$", "");
    }
}
