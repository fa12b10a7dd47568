/*
 * Base of a source connection check: the caller injects the output command, connection and
 * metadata, the getters read the SOURCE_* entries of the shared settings map at the moment they
 * are called, and a subclass's validateDatabase reports each failure through invalid.
 */
package oracle.dbtools.raptor.migration.core.validation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Map;

import oracle.dbtools.raptor.migration.core.MigrationRunnerContext;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.Strings;

/**
 * Checks a source database connection given by the SOURCE_* settings of the migrate command,
 * writing the reason and the solution of what fails.
 */
public abstract class MigrationConnectionValidator {
    /**
     * The shared map itself, fetched when the validator is made, so entries put there later are
     * still seen by the getters.
     */
    private final Map<String, String> m_migrationContextMap = MigrationRunnerContext.getInstance().getMigrationContextMap();
    private RunSQLclCommand m_runSQLcl;
    private Connection m_conn;
    private DatabaseMetaData m_metadata;

    public void setRunSQLcl(RunSQLclCommand runSQLcl) {
        m_runSQLcl = runSQLcl;
    }

    public Connection getConnection() {
        return m_conn;
    }

    public void setConnection(Connection conn) {
        m_conn = conn;
    }

    public void setMetadata(DatabaseMetaData metadata) {
        m_metadata = metadata;
    }

    public void invalid(String reason, String solution) {
        // Reason and solution on their own lines, then a blank line before the next failure;
        // setRunSQLcl must have been called first.
        m_runSQLcl.writeOut(reason + Strings.NEW_LINE + solution + Strings.NEW_LINE_2);
    }

    public String getHostName() {
        return m_migrationContextMap.get("SOURCE_HOSTNAME");
    }

    public String getPort() {
        return m_migrationContextMap.get("SOURCE_PORT");
    }

    public String getDatabase() {
        return m_migrationContextMap.get("SOURCE_CATALOG");
    }

    public String getUserName() {
        return m_migrationContextMap.get("SOURCE_USERNAME");
    }

    public String getPassword() {
        return m_migrationContextMap.get("SOURCE_PASSWORD");
    }

    public String getJdbcConnectString() {
        return m_migrationContextMap.get("SOURCE_JDBC_STRING");
    }

    public abstract boolean validateDatabase();
}
