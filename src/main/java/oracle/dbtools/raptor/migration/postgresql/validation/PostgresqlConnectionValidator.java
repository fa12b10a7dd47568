/*
 * Checks that a PostgreSQL source database can be reached. validateJDBCDriver loads the driver
 * class, opens a connection from the host, port, database and credentials held in inherited state,
 * and then reads the connection's metadata, stopping at the first failure. Each failure records a
 * reason and a solution message through invalid and returns false. On success the connection and
 * its metadata are stored in the base class.
 */
package oracle.dbtools.raptor.migration.postgresql.validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;

import oracle.dbtools.raptor.migration.core.MigrationMessages;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.StringUtils;
import oracle.dbtools.raptor.migration.core.validation.MigrationConnectionValidator;

public class PostgresqlConnectionValidator extends MigrationConnectionValidator {
	
	public PostgresqlConnectionValidator(RunSQLclCommand runSQLcl) {
		setRunSQLcl(runSQLcl);
	}
	
	public boolean validateJDBCDriver() {
		if (!initPostgresSQLJDBCDriver()) {
			return false;
		}
		
		if (!connectToPostgreSQLDatabase()) {
			return false;
		}
		
		try { // Collect the database metadata
			setMetadata(getConnection().getMetaData());
		} catch (Exception e) {
			invalid(MigrationMessages.getString("SQLMIG_2004_REASON"),
			MessageFormat.format(MigrationMessages.getString("SQLMIG_2004_SOLUTION"),e.toString()));
			return false;
		}
		return true;
	}
	
	public boolean initPostgresSQLJDBCDriver() {
		/*
		 * Initialize PostgreSQL JDBC driver
		 */
		try { // JDBC driver for the source database
			// Loading the class by name lets the driver register with DriverManager. If the driver
			// is not on the classpath, SQLMIG_2001 is reported.
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
			invalid(MigrationMessages.getString("SQLMIG_2001_REASON"),
					MigrationMessages.getString("SQLMIG_2001_SOLUTION"));
			return false;
		}
		return true;
	}
	
	public boolean connectToPostgreSQLDatabase() {
		/*
		 * Create PostgreSQL connection based on user input
		 */
		Connection m_postgresqlConnection;
		try { // JDBC connection
			m_postgresqlConnection = DriverManager.getConnection(
					"jdbc:postgresql://" + getHostName() + ":" + getPort()+ "/" + getDatabase(),
					getUserName(),
					getPassword());
		} catch (SQLException e) {
			invalid(MessageFormat.format(MigrationMessages.getString("SQLMIG_2002_REASON"), StringUtils.addSingleQuotes(getJdbcConnectString())),
					MessageFormat.format(MigrationMessages.getString("SQLMIG_2002_SOLUTION"),e.toString()));
			return false;
		}
		
		if (m_postgresqlConnection == null) {
			invalid(MigrationMessages.getString("SQLMIG_2003_REASON"),
					MigrationMessages.getString("SQLMIG_2003_SOLUTION"));
			return false;
		}
		
		// The connection is stored only after the null check, so the base class never holds a
		// connection that failed to open.
		setConnection(m_postgresqlConnection);
		
		return true;
	}

	@Override
	public boolean validateDatabase() {
		// For PostgreSQL sources this always reports success, without any database-level check.
		return true;
	}
}
