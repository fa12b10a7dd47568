/*
 * The tests drive the repository lifecycle with typed commands and check the status text against
 * the message bundle. The validator is built directly on the target connection and must agree with
 * the status. Removing two objects makes the status name both and makes the validator fail. Clean
 * commands rewrite the status row for each step, and uninstall must leave no repository object
 * behind.
 */
package oracle.dbtools.raptor.migration.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.postgresql.validation.PostgresqlRepositoryValidator;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

class RepositoryTest extends HostTest {
    private static final String NONE = PostgresqlMessages.getString("CURRENT_STATUS")
            + PostgresqlMessages.getString("NO_POSTGRESQL_MIGRATION_REPOSITORY") + "\n";
    private static final String EMPTY = PostgresqlMessages.getString("CURRENT_STATUS")
            + PostgresqlMessages.getString("SUCCESS_POSTGRESQL_MIGRATION_REPOSITORY") + "\n";

    /**
     * Counts schemas starting with migration or postgresql, every relation in public, and
     * composite and domain types in public. The target database is created fresh for this class,
     * so zero means uninstall removed everything install added.
     */
    private static String repositoryObjects() throws Exception {
        return rows(target(), "SELECT (SELECT count(*) FROM pg_namespace WHERE nspname LIKE 'migration%' OR nspname LIKE 'postgresql%')"
                + " + (SELECT count(*) FROM pg_class WHERE relnamespace = 'public'::regnamespace)"
                + " + (SELECT count(*) FROM pg_type WHERE typnamespace = 'public'::regnamespace AND typtype IN ('c', 'd'))").get(0).get(0);
    }

    @Test
    void installStatusUninstall() throws Exception {
        String install = type("migrate install postgresql");
        assertTrue(install.contains("PACKAGE"), install);
        assertFalse(install.contains("lacks"), install);
        assertEquals(EMPTY, type("migrate status"));
        PostgresqlRepositoryValidator validator = new PostgresqlRepositoryValidator(
                new RunSQLclCommand(target(), new ScriptRunnerContext(System.out), new ScriptExecutor(target())));
        assertTrue(validator.validateMigrationPostgreSQLRepository());

        // Removing one schema and one table makes the status report both names as missing.
        sql(target(), "DROP SCHEMA postgresql_deploy CASCADE; DROP TABLE stage_pgsql_views_stg");
        String partly = type("mig status");
        assertTrue(partly.contains("postgresql_deploy") && partly.contains("stage_pgsql_views_stg"), partly);
        assertFalse(validator.validateMigrationPostgreSQLRepository());

        type("migrate uninstall postgresql");
        assertEquals("0", repositoryObjects());
        assertTrue(type("migrate status").startsWith(NONE));
    }

    @Test
    void cleanSteps() throws Exception {
        type("migrate install postgresql");
        // A status row is inserted by hand, so the clean steps have something to reset without
        // running a migration.
        sql(target(), "INSERT INTO migration_status (status) VALUES ('DEPLOY_SUCCESS')");
        type("migrate clean generate");
        // The single row shows that clean generate replaces the status, leaving one row and not
        // adding a second.
        assertEquals(List.of(List.of("GENERATE_CLEARED")), rows(target(), "SELECT status FROM migration_status"));
        type("migrate clean convert");
        assertEquals(List.of(List.of("CONVERT_CLEARED")), rows(target(), "SELECT status FROM migration_status"));
        type("migrate clean");
        // A plain clean brings the status back to the just-installed message.
        assertEquals(EMPTY, type("migrate status"));
    }
}
