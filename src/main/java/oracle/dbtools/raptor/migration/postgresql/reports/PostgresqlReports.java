/*
 * Report generator for the PostgreSQL migration that, for now, only writes a "Coming soon...."
 * line through the SQLcl runner given at construction.
 */
package oracle.dbtools.raptor.migration.postgresql.reports;

import oracle.dbtools.raptor.migration.core.reports.MigrationReports;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.Strings;

/**
 * PostgresqlReports Class
 *
 */
public class PostgresqlReports extends MigrationReports {
	
	private RunSQLclCommand m_runSQLclCommand = null;

	public PostgresqlReports(RunSQLclCommand runSQLcl) {
		m_runSQLclCommand = runSQLcl;
	}
	
	public void generateAllReports() {
		// Message is framed by line breaks.
		m_runSQLclCommand.writeOut(Strings.NEW_LINE + "Coming soon...." + Strings.NEW_LINE);
	}
}
