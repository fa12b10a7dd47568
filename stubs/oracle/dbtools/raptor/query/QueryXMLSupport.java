package oracle.dbtools.raptor.query;

import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.dbtools.common.utils.MetaResource;

/**
 * Stand-in for the host's query files: an XML file of {@code <query id="..."><sql>...</sql></query>}
 * elements, looked up by id.
 */
public class QueryXMLSupport {
    private final Map<String, Query> queries = new HashMap<>();

    public static QueryXMLSupport getQueryXMLSupport(MetaResource resource) {
        QueryXMLSupport support = new QueryXMLSupport();
        try (InputStream in = resource.openStream()) {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("query");
            for (int i = 0; i < list.getLength(); i++) {
                Element query = (Element) list.item(i);
                support.queries.put(query.getAttribute("id"),
                        new Query(query.getElementsByTagName("sql").item(0).getTextContent().trim()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Query file unreadable: " + e.getMessage(), e);
        }
        return support;
    }

    /** The query of this id, the same for every connection; null if there is none. */
    public Query getQuery(String id, Connection conn) {
        return queries.get(id);
    }
}
