package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's database helper: runs SQL on a connection, binding each :name in the
 * text to the value of that name in the binds map.
 */
public class DBUtil {
    private static final Pattern BIND = Pattern.compile(":(\\w+)");
    private final Connection conn;

    private DBUtil(Connection conn) {
        this.conn = conn;
    }

    public static DBUtil getInstance(Connection conn) {
        return new DBUtil(conn);
    }

    private PreparedStatement prepare(String sql, Map<String, ?> binds) throws SQLException {
        List<Object> values = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        Matcher m = BIND.matcher(sql);
        while (binds != null && m.find()) {
            if (binds.containsKey(m.group(1))) {
                values.add(binds.get(m.group(1)));
                m.appendReplacement(text, "?");
            }
        }
        m.appendTail(text);
        PreparedStatement ps = conn.prepareStatement(binds == null ? sql : text.toString());
        for (int i = 0; i < values.size(); i++) {
            ps.setObject(i + 1, values.get(i));
        }
        return ps;
    }

    /** The result set stays open with its statement; closeResultSet closes both. */
    public ResultSet executeQuery(String sql, Map<String, ?> binds) throws SQLException {
        return prepare(sql, binds).executeQuery();
    }

    public ResultSet executeOracleQuery(String sql, Map<String, ?> binds) throws SQLException {
        return executeQuery(sql, binds);
    }

    public int executeUpdate(String sql, Map<String, ?> binds) throws SQLException {
        try (PreparedStatement ps = prepare(sql, binds)) {
            return ps.executeUpdate();
        }
    }

    /** The first column of the first row, or null without rows. */
    public String executeReturnOneCol(String sql) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public static void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                Statement st = rs.getStatement();
                rs.close();
                if (st != null) {
                    st.close();
                }
            } catch (SQLException e) {
                // nothing left to release
            }
        }
    }
}
