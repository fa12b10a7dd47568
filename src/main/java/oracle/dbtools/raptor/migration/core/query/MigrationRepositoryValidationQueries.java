package oracle.dbtools.raptor.migration.core.query;

import java.sql.Connection;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.raptor.query.QueryXMLSupport;

/**
 * The queries that check the migration repository, by id, from the XML file beside this class.
 */
public final class MigrationRepositoryValidationQueries {
    private static QueryXMLSupport s_xml;

    private MigrationRepositoryValidationQueries() {
    }

    public static synchronized String getValidationQuery(Connection conn, String id) {
        if (s_xml == null) {
            s_xml = QueryXMLSupport.getQueryXMLSupport(new MetaResource(MigrationRepositoryValidationQueries.class.getClassLoader(),
                    "oracle/dbtools/raptor/migration/core/query/MigrationRepositoryValidationQueries.xml"));
        }
        return s_xml.getQuery(id, conn).getSql();
    }
}
