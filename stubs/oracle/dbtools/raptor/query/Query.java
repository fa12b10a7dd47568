package oracle.dbtools.raptor.query;

/**
 * Stand-in for the host's query: the SQL of one query of a query file.
 */
public class Query {
    private final String sql;

    Query(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
