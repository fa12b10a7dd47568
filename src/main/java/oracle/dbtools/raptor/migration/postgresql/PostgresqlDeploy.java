/*
 * Deploys the converted schema: it fetches the generated DDL scripts from the repository, runs
 * each one through the RunSQLclCommand runner and records the outcome. Success is marked in
 * MigrationStatus and written to the reporting table; any exception is reported, logged and marked
 * as a failed deploy without being rethrown.
 */
package oracle.dbtools.raptor.migration.postgresql;

import oracle.dbtools.raptor.migration.core.MigrateDeploy;
import oracle.dbtools.raptor.migration.core.status.MigrationStatus;
import oracle.dbtools.raptor.migration.core.utils.MigrateSqlQueryExecution;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.StringUtils;
import oracle.dbtools.raptor.migration.core.utils.Strings;
import oracle.dbtools.util.Logger;

public class PostgresqlDeploy implements MigrateDeploy {

	public PostgresqlDeploy(RunSQLclCommand runSQLcl) {
		m_runSQLclCommand = runSQLcl;
	}

	/**
	 * Fetches the DDL scripts for all converted schema objects, runs them
	 * against the target and records the resulting deploy status.
	 */
	public void runDeploy() {
		try {
			// All scripts are fetched before any runs, so a failure in the query leaves the target
			// untouched; feedback is then switched off to keep per-statement messages out of the
			// output.
			m_ddlCommands = getDDLScripts(PostgresqlSqlScripts.GENERATED_DDL_SCRIPTS);
			m_runSQLclCommand.runScript("SET FEEDBACK OFF");
			executeDDLScripts();
			// Status is set only after every script ran without throwing.
			MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setDeployStatusSuccess();
			validateAndSetDeployStatus();
			m_runSQLclCommand.writeOut(PostgresqlMessages
					.getString("DEPLOY_COMPLETED") + Strings.NEW_LINE);
			m_runSQLclCommand.writeOut("Current Status -> "
					+ MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus()
					+ Strings.NEW_LINE_2);
		} catch (Exception e) {
			m_runSQLclCommand.writeOut(Strings.NEW_LINE
					+ PostgresqlMessages.getString("DEPLOY_FAILED")
					+ Strings.NEW_LINE + e.getMessage() + Strings.NEW_LINE);
			Logger.severe(clazz, "Deploy Failed", e);
			MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setDeployStatusFailed();
		}
	}
	/**
	 * Executes all the necessary DDL scripts for all postgresql schema objects stored in get_all_schema_objects
	 */
	private void executeDDLScripts() throws Exception {
		// Scripts run in the order the query returned them; the first one that throws stops the
		// rest and sends runDeploy into its failure branch.
		for (int count = 0; count < m_ddlCommands.length; count++) {
			m_runSQLclCommand.runScript(m_ddlCommands[count]);
		}
	}
	
	private String[] getDDLScripts(String sqlScript) throws Exception{
		return MigrateSqlQueryExecution.getSQLScripts(sqlScript,
				m_runSQLclCommand.getConnection());
	}
	/**
	 * Records a success deploy status in the reporting table.
	 */
	private void validateAndSetDeployStatus() {
		// The recorded status is fixed at SUCCESS with an empty message, since this point is
		// reached only when all scripts ran.
		String deploy_status = "SUCCESS";
		String deploy_message = "";
		
		String sqlScript = PostgresqlSqlScripts.SET_DEPLOY_STATUS
				.replace("$Status$", StringUtils.addSingleQuotes(deploy_status))
				.replace("$Message$",
						StringUtils.addSingleQuotes(deploy_message));
		m_runSQLclCommand.runScript(sqlScript);

	}
	
	private RunSQLclCommand m_runSQLclCommand;
	private String[] m_ddlCommands;
	private static final Class<?> clazz = PostgresqlDeploy.class;

}
