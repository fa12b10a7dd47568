/*
 * Returns SQL text by id from a query XML resource on this class's class loader, loading and
 * caching that resource on first use.
 */
package oracle.dbtools.raptor.migration.postgresql.query;

import java.sql.Connection;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.raptor.query.Query;
import oracle.dbtools.raptor.query.QueryXMLSupport;

public class PostgresqlQueries {
	static QueryXMLSupport s_xml = null;

	/**
	 * Synchronized so concurrent first calls build one QueryXMLSupport; later calls return the
	 * cached one.
	 */
	protected static synchronized QueryXMLSupport getXMLQueries() {
	    if (s_xml == null) {
            s_xml = QueryXMLSupport.getQueryXMLSupport(new MetaResource(PostgresqlQueries.class.getClassLoader(), "oracle/dbtools/raptor/migration/postgresql/query/PostgresqlQueries.xml"));
        }
        return s_xml;
    	
    }
	
	public static String getPostgresqlQuery( Connection conn, String id) {
		Query q = getXMLQueries().getQuery(id, conn);
		
		// Null when no query matches the id for this connection, so callers must check.
		return q!=null?q.getSql():null;
	}
}
