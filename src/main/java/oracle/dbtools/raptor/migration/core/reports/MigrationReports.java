package oracle.dbtools.raptor.migration.core.reports;

/**
 * The reports of a source database's migration.
 */
public abstract class MigrationReports {
}
