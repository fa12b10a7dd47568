/*
 * Previews a PostgreSQL source. runPreview opens its own JDBC connection from the SOURCE_* context
 * entries and loads query texts through the SQLcl connection. It starts a spool to a timestamped
 * file and prints the catalog's schema count and list. It then reconnects SQLcl with the given
 * connect string and runs an object-count and a row-count query for each schema. It returns false
 * only when an exception reaches its catch, and it closes its own connection on every path.
 */
package oracle.dbtools.raptor.migration.postgresql;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.raptor.migration.core.MigrationRunnerContext;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.StringUtils;
import oracle.dbtools.raptor.migration.core.utils.Strings;
import oracle.dbtools.raptor.migration.postgresql.query.PostgresqlQueries;

public class PostgresqlPreview {

    private RunSQLclCommand m_runSQLclCommand;
    private Map<String, String> m_migrationContextMap;
    private String m_jdbcConn;
    /**
     * Owned by this class: opened by createPostgresqlJdbcConnection, left null if that fails, and
     * closed when runPreview ends.
     */
    private Connection m_postgresqlConnection;
    /**
     * Set by runPreview before spooling starts; getOutputFileName reads it to pick the file
     * extension, so that order is required.
     */
    private String m_sqlFormat;

    public PostgresqlPreview(RunSQLclCommand runSQLcl, String jdbc_conn) {
	super();
	m_runSQLclCommand = runSQLcl;
	m_jdbcConn = jdbc_conn;
	m_migrationContextMap = MigrationRunnerContext.getInstance().getMigrationContextMap();
    }

    public boolean runPreview() {

	//Get the SQL FORMAT
	m_sqlFormat = (String)m_runSQLclCommand.getScriptRunnerContext().getProperties().get("sql.format");

	if(m_sqlFormat == null) {
	    m_sqlFormat = "DEFAULT";
	}

	// Generate the JDBC Connection to PostgreSQL Database
	createPostgresqlJdbcConnection();

	try {
	    String execute_getAllPostgresqlSchemaNames = PostgresqlQueries.getPostgresqlQuery(m_runSQLclCommand.getConnection(), "getAllPostgresqlSchemaNames");
	    String execute_getNumberOfSchemasInCatalog = PostgresqlQueries.getPostgresqlQuery(m_runSQLclCommand.getConnection(), "getNumberOfSchemasInCatalog");
	    String execute_getAllListOfAllSchemasInCatalog = PostgresqlQueries.getPostgresqlQuery(m_runSQLclCommand.getConnection(), "getAllListOfAllSchemasInCatalog");
	    String getAllObjectCountInSchema = PostgresqlQueries.getPostgresqlQuery(m_runSQLclCommand.getConnection(), "getAllObjectCountInSchema");
	    String getAllPostgresqlNumberOfTableRows = PostgresqlQueries.getPostgresqlQuery(m_runSQLclCommand.getConnection(), "getAllPostgresqlNumberOfTableRows");
	    // Schema names come through the connection that getInstance opens, while the two counts
	    // below use this class's own connection.
	    String[] schemaList = PostgresqlQueryExecution.getInstance().getPostgresqlSchemaNames(execute_getAllPostgresqlSchemaNames);
	    String numberOfSchemasInCatalog = PostgresqlQueryExecution.getInstance().executeReturnOneColumn(execute_getNumberOfSchemasInCatalog, m_postgresqlConnection); 
	    String listOfAllSchemasInCatalog = PostgresqlQueryExecution.getInstance().executeReturnOneColumn(execute_getAllListOfAllSchemasInCatalog, m_postgresqlConnection); 

	    m_runSQLclCommand.runScript("SET SERVEROUTPUT ON");
	    m_runSQLclCommand.runScript("SET FEEDBACK OFF");
	    m_runSQLclCommand.runScript("SET HEADING OFF");
	    m_runSQLclCommand.runScript("spool " + getOutputFileName());


	    //Write number of schema's and list of schema to Console
	    m_runSQLclCommand.writeOut( numberOfSchemasInCatalog + Strings.NEW_LINE);
	    m_runSQLclCommand.writeOut( listOfAllSchemasInCatalog + Strings.NEW_LINE);

	    //Get Number of objectCount's in all Schema's and also find Number of Table rows in each Schema
	    m_runSQLclCommand.runScript("connect " + m_jdbcConn);
	    // After the connect on the line above, the per-schema queries run in SQLcl's new session
	    // and print in the format that also chose the file extension.
	    m_runSQLclCommand.runScript("SET SQLFORMAT " + m_sqlFormat);
	    for( int count = 0; count < schemaList.length; count++) {
		// Single quotes in a schema name are doubled before quoting, so a name like a'b stays one
		// SQL literal when it replaces :schema_name in both queries.
		String schemaLiteral = StringUtils.addSingleQuotes(schemaList[count].replace("'", "''"));
		String countInSchema = getAllObjectCountInSchema.replace(":schema_name", schemaLiteral);
		String numberOfTableRows = getAllPostgresqlNumberOfTableRows.replace(":schema_name", schemaLiteral);
		m_runSQLclCommand.runScript(countInSchema);
		m_runSQLclCommand.runScript(numberOfTableRows);
	    }

	    m_runSQLclCommand.runScript("spool off");
	} catch (Exception e) {
	    e.printStackTrace();
	    // Any failure, including one in a per-schema query, stops the loop and returns false;
	    // spool off is not reached on that path.
	    return false;
	} finally {
	    // The preview's own source connection is closed, whether the preview succeeded or not.
	    try {
		if (m_postgresqlConnection != null) {
		    m_postgresqlConnection.close();
		}
	    } catch (SQLException e) {
		e.printStackTrace();
	    }
	}

	return true;
    }

    private void createPostgresqlJdbcConnection() {

	try {
	    m_postgresqlConnection = DriverManager.getConnection(
		    "jdbc:postgresql://" + m_migrationContextMap.get("SOURCE_HOSTNAME") + ":"
			    + m_migrationContextMap.get("SOURCE_PORT") + "/"
			    + m_migrationContextMap.get("SOURCE_CATALOG"),
			    m_migrationContextMap.get("SOURCE_USERNAME"),
			    m_migrationContextMap.get("SOURCE_PASSWORD"));
	} catch (Exception e) {
	    e.printStackTrace();
	    // A failed connect is only printed, and the preview goes on with a null connection.
	    m_postgresqlConnection = null;
	}
    }

    private String getOutputFileName() {

	// Current Date/time Instance
	Instant instant = Instant.now();

	// Colons in the ISO instant become hyphens, and the extension is looked up in m_fileExtensions
	// by the current format.
	String filePath = m_migrationContextMap.get("SCRIPT_DIRECTORY") + File.separator + "PostgreSQL_Preview"+
		instant.toString().replace(":", "-") + m_fileExtensions.get(m_sqlFormat);

	return(filePath);
    }

    /**
     * Maps each SQLFORMAT name to the spool file's extension; both JSON variants share .json and
     * the text-like formats share .txt.
     */
    public static final HashMap<String,  String>  m_fileExtensions = new HashMap< String, String>()
{
	{
	    put("DEFAULT",".txt");
	    put("CSV",".csv");
	    put("HTML",".html");
	    put("XML",".xml");
	    put("JSON",".json");
	    put("JSON-FORMATTED",".json");
	    put("ANSICONSOLE",".txt");
	    put("INSERT",".txt");
	    put("LOADER",".txt");
	    put("FIXED",".txt");
	    put("DELIMITED",".txt");
	}
};	

}
