/*
 * Runs a callable statement whose first parameter is an ARRAY out-parameter and turns the returned
 * collection into strings; the bridge-command method is the same call under another name.
 */
package oracle.dbtools.raptor.migration.core.utils;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Calls a repository function that returns a collection of scripts or commands, given as
 * {call ? := PACKAGE.FUNCTION}.
 */
public final class MigrateSqlQueryExecution {
    private MigrateSqlQueryExecution() {
    }

    public static String[] getSQLScripts(String sql, Connection conn) throws SQLException {
        try (CallableStatement cs = conn.prepareCall(sql)) {
            cs.registerOutParameter(1, Types.ARRAY);
            cs.execute();
            Array scripts = cs.getArray(1);
            // A null collection gives an empty array, so callers can loop without a null check.
            if (scripts == null) {
                return new String[0];
            }
            Object[] items = (Object[]) scripts.getArray();
            String[] result = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                // String.valueOf turns a null element into the text "null".
                result[i] = String.valueOf(items[i]);
            }
            return result;
        }
    }

    public static String[] getOnlinePostgresqlBridgeCommands(String sql, Connection conn) throws SQLException {
        return getSQLScripts(sql, conn);
    }
}
