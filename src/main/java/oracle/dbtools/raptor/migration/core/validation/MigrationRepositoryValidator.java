/*
 * Checks the core repository by running, for each object kind, a named query from the validation
 * XML whose rows list the missing objects, and writes one reason and solution for each kind that
 * has any. The caller must set the output command and the connection first; the connection is used
 * both to pick the query and to run it.
 */
package oracle.dbtools.raptor.migration.core.validation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.migration.core.MigrationMessages;
import oracle.dbtools.raptor.migration.core.query.MigrationRepositoryValidationQueries;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.Strings;

/**
 * Checks that the migration repository holds every object it needs, writing what is missing.
 */
public abstract class MigrationRepositoryValidator {
    private RunSQLclCommand m_runSQLcl;
    private Connection m_conn;

    public void setRunSQLcl(RunSQLclCommand runSQLcl) {
        m_runSQLcl = runSQLcl;
    }

    public void setConnection(Connection conn) {
        m_conn = conn;
    }

    public Connection getConnection() {
        return m_conn;
    }

    /** The first column of each row of the query. */
    public String[] getSqlExecuteOutput(String query) {
        List<String> rows = new ArrayList<String>();
        try (PreparedStatement ps = m_conn.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        } catch (SQLException e) {
            // An SQL error becomes one row holding its message, so validateMigrationCoreRepository
            // reports a failing query like a missing object instead of throwing.
            rows.add(e.getMessage());
        }
        return rows.toArray(new String[0]);
    }

    public void invalid(String reason, String solution) {
        m_runSQLcl.writeOut(reason + Strings.NEW_LINE + solution + Strings.NEW_LINE_2);
    }

    /** True when the core tables, packages and types are all there; each missing kind is written. */
    public boolean validateMigrationCoreRepository() {
        boolean valid = true;
        // Query ids are built from the kind, such as getMigrationCoreTables; all three kinds run
        // even after one fails, so every missing kind is written.
        for (String kind : new String[] {"Tables", "Packages", "Types"}) {
            String[] missing = getSqlExecuteOutput(
                    MigrationRepositoryValidationQueries.getValidationQuery(m_conn, "getMigrationCore" + kind));
            if (missing.length > 0) {
                // The reason gets the lowercased kind and the missing names one per line.
                invalid(MessageFormat.format(MigrationMessages.getString("SQLMIG_1001_REASON"), kind.toLowerCase(),
                        String.join(Strings.NEW_LINE, missing)), MigrationMessages.getString("SQLMIG_1001_SOLUTION"));
                valid = false;
            }
        }
        return valid;
    }
}
