/*
 * Runs queries against the PostgreSQL source on one static JDBC connection held by a lazily
 * created singleton. getInstance creates the instance on first use and reconnects from the
 * SOURCE_* context entries on every call. It also caches the context map that
 * getPostgresqlSchemaNames reads, so that method needs a prior getInstance call. The helpers that
 * take a Connection wrap their work in LockManager lock/unlock and print their errors instead of
 * throwing them, except executeSQLQueryNoResultSet.
 */
package oracle.dbtools.raptor.migration.postgresql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.migration.core.MigrationRunnerContext;
import oracle.dbtools.raptor.migration.core.utils.StringUtils;

public final class PostgresqlQueryExecution {

    private static PostgresqlQueryExecution _singletonPostgresqlQueryExecution;

    private static final boolean DEBUG = false;

    private static Map<String, String> m_migrationContextMap;
    /**
     * Replaced by each getInstance call; the schema-name query runs on it.
     */
    private static Connection m_postgresqlConnection;

    public static PostgresqlQueryExecution getCurrentMigrationContext() {
	return _singletonPostgresqlQueryExecution;
    }

    /**
     * Replaces the instance that getInstance returns; getInstance still reconnects the static
     * connection.
     */
    public static void setCurrentMigrationContext(PostgresqlQueryExecution pqe) {
	_singletonPostgresqlQueryExecution = pqe;
    }

    /**
     * The instance is created once, but every call opens a new connection from the current
     * SOURCE_* settings and replaces the stored one, which is closed.
     */
    public static PostgresqlQueryExecution getInstance() {
	if (_singletonPostgresqlQueryExecution == null) {
	    _singletonPostgresqlQueryExecution = new PostgresqlQueryExecution();
	}

	//Connect to PostgreSQL Database
	generatePostgreSQLConnection();

	return _singletonPostgresqlQueryExecution;
    }

    private static void generatePostgreSQLConnection() {

	// Cached in a static field so that getPostgresqlSchemaNames can read SOURCE_CATALOG later.
	m_migrationContextMap = MigrationRunnerContext.getInstance().getMigrationContextMap();

	String userName =  m_migrationContextMap.get("SOURCE_USERNAME");
	String password = m_migrationContextMap.get("SOURCE_PASSWORD");
	String hostName = m_migrationContextMap.get("SOURCE_HOSTNAME");
	String port = m_migrationContextMap.get("SOURCE_PORT");
	String database = m_migrationContextMap.get("SOURCE_CATALOG");
	String connectStr = "jdbc:postgresql://" + hostName  + ":" + port + "/" + database;

	try {
	    Connection previousConnection = m_postgresqlConnection;
	    // The old connection is closed only after the new one opens; if opening throws, the old
	    // connection stays in use.
	    m_postgresqlConnection = DriverManager.getConnection(connectStr, userName, password);
	    if (previousConnection != null) {
		previousConnection.close();
	    }
	} catch (SQLException e) {
	    System.err.format("SQL State: %s\n%s", e.getSQLState(), e.getMessage());
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private static void traceFlow(String traceNote) {
	// DEBUG is a false constant, so no trace is printed.
	if (DEBUG) {
	    System.out.println(traceNote);
	}
    }

    /*
     * Get the PostgreSQL Database Schema Names for the specified Catalog Name
     */
    public static String[] getPostgresqlSchemaNames(String sqlScript) { 
	ArrayList<String> schemaList = new ArrayList<String>();	
	Map<String, String> binds = new HashMap<String,String>();
	
	String catalogName = m_migrationContextMap.get("SOURCE_CATALOG");
	if (catalogName != null) {
	    // Quotes in the catalog name are doubled so that it stays one literal when it replaces
	    // :catalog_name.
	    catalogName = catalogName.replace("'", "''");
	}
	sqlScript = sqlScript.replace(":catalog_name", StringUtils.addSingleQuotes(catalogName));
	
	ResultSet resultSet = null;
	
	// If the lock is not obtained, no query runs and an empty array is returned; a failure
	// mid-read returns the names read so far.
	if (LockManager.lock(m_postgresqlConnection)) {
	    try {
		resultSet = DBUtil.getInstance(m_postgresqlConnection).executeQuery(sqlScript, binds);

		//Add the Schema Names to ArrayList
		while (resultSet.next()) {
		    String schemaName = resultSet.getString(1);
		    schemaList.add(schemaName);
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    } finally {
		DBUtil.closeResultSet(resultSet);
		LockManager.unlock(m_postgresqlConnection);
	    }
	}
	return schemaList.toArray(new String[0]);
    }

    public static void executeUpdateSQL(String query, Connection connect) {
	traceFlow("Start executeSQL ... query=" + query);
	Map<String, String> binds = null;
	if (LockManager.lock(connect)) {
	    try {
		DBUtil.getInstance(connect).executeUpdate(query, binds);		
		// The update is committed explicitly; on failure nothing is thrown to the caller.
		connect.commit();
	    } catch (Exception ce) {
		ce.printStackTrace();
	    } finally {
		LockManager.unlock(connect);
	    }
	}
	traceFlow("end executeSQLQuery ...");
    }

    public static String executeReturnOneColumn(String sqlScript, Connection connect) {
	if (LockManager.lock(connect)) {
	    try {
		return DBUtil.getInstance(connect).executeReturnOneCol(sqlScript);
	    } catch (Exception e) {
		e.printStackTrace();
	    } finally {
		LockManager.unlock(connect);
	    }
	}
	// Null means the lock was not obtained or the query failed.
	return null;
    }

    public static void executeSQLQueryNoResultSet(String query, Connection conn) throws SQLException {
	Statement stmt = null;

	try {
	    stmt = conn.createStatement();
	    // The result set is discarded; the statement is closed even when the query throws, and the
	    // SQLException reaches the caller.
	    stmt.executeQuery(query);
	} finally {
	    if (stmt != null) {
		stmt.close();
	    }
	}
    }
}
