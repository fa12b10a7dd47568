/*
 * Runs the data load step of a PostgreSQL migration over the runner's connection, picking one of
 * four paths from the DATALOAD_TYPE entry of the shared migration context map. The online path
 * runs generated bridge commands with the JDBC connection string filled in, and the offline path
 * runs generated LOAD commands from the source directory. The two external-table paths create a
 * database directory, run generated external-table DDL with the delimiters filled in and also
 * write that DDL to a script file. The remote variant first copies the .txt data files over SSH.
 * runDataLoad is the only public entry; it records success or failure in MigrationStatus and
 * writes progress through the RunSQLclCommand it was given.
 */
package oracle.dbtools.raptor.migration.postgresql;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskAdapter;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskEvent;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskManager;
import oracle.dbtools.raptor.migration.core.MigrationRunnerContext;
import oracle.dbtools.raptor.migration.core.status.MigrationStatus;
import oracle.dbtools.raptor.migration.core.utils.MigrateSqlQueryExecution;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.StringUtils;
import oracle.dbtools.raptor.migration.core.utils.Strings;
import oracle.dbtools.transfer.TransferManager;
import oracle.dbtools.transfer.file.FileSet;
import oracle.dbtools.transfer.location.Location;
import oracle.dbtools.transfer.location.SshLocation;
import oracle.dbtools.transfer.task.TransferTask;
import oracle.dbtools.util.Logger;

public class PostgresqlDataLoad {
	/**
	 * Takes the context map from the MigrationRunnerContext singleton once; every step below reads
	 * its settings from this map.
	 */
	public PostgresqlDataLoad(RunSQLclCommand runSQLcl) {
		m_runSQLclCommand = runSQLcl;
		m_migrationContextMap = MigrationRunnerContext.getInstance().getMigrationContextMap();
	}
	
	/**
	 * Executes the data load step according to the configured DATALOAD_TYPE
	 * and records the resulting status.
	 */
	public void runDataLoad() {
		try {
			
			// The current schema is taken as the repository schema before any step runs, so the
			// online path and the catch block can switch the session back to it.
			m_reposSchemaName = m_runSQLclCommand.getConnection().getSchema();
			
			String dataLoadType = m_migrationContextMap.get("DATALOAD_TYPE");
						
			// Any value outside the four cases, for example "offline_external", throws, and the
			// catch below reports it as a failed load.
			switch (dataLoadType) {
			case "online" : 
				m_dataload_type = "Online Dataload";
				onlineDataload();
				// The template's <username> placeholder takes the repository schema, so the
				// session returns to it after the generated online commands.
				m_runSQLclCommand.runScript(PostgresqlSqlScripts.m_alterSessionToUser
						.replace("<username>", m_reposSchemaName));
				break;
			case "offline":
				m_dataload_type = "Offline Dataload";
				offlineDataload();
				break;
			case "offline_external_table_local":
				m_dataload_type = "Offline Local External Table Dataload";
				offlineExternalTableLocalDataload();
				break;
			case "offline_external_table_remote":
				m_dataload_type = "Offline Remote External Table Dataload";
				fileTransferAndExternalTables();
				break;
			default:
				System.out.println("no match");
				throw new IllegalArgumentException("DATALOAD_TYPE " + dataLoadType);
			}
						
			// Success is recorded in MigrationStatus and then in the reporting table; an exception
			// from the chosen path skips both and lands in the catch.
			MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setDataloadStatusSuccess();
			validateAndSetDataloadStatus();
			m_runSQLclCommand.writeOut(PostgresqlMessages
					.getString("DATALOAD_COMPLETED") + Strings.NEW_LINE);
			m_runSQLclCommand.writeOut("Current Status -> "
					+ MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus()
					+ Strings.NEW_LINE_2);
		} catch (Exception e) {
			m_runSQLclCommand.writeOut(Strings.NEW_LINE
					+ PostgresqlMessages.getString("DATALOAD_FAILED")
					+ Strings.NEW_LINE + e.getMessage() + Strings.NEW_LINE);
			Logger.severe(clazz, "Data Load Failed", e);
			// A failed online load may have left the session in a table's schema.
			m_runSQLclCommand.runScript("ALTER SESSION SET CURRENT_SCHEMA=" + m_reposSchemaName);
			// The failure is only recorded, not rethrown, so callers of runDataLoad do not see the
			// exception.
			MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setDataloadStatusFailed();
		}
	}
	/*
	 * 
	 * ONLINE 
	 */
	private void onlineDataload() throws Exception {
		// The generated bridge commands are kept in a field, which executeDataloadScripts then
		// walks.
		m_dataloadCommands = getDataloadScripts(PostgresqlSqlScripts.GENERATED_DATALOAD_SCRIPTS);
		executeDataloadScripts();
	}
	/*
	 * 
	 * OFFLINE =====================
	 */
	private void offlineDataload() throws Exception {
		// Each row of the repository query is one LOAD command; the cd to the unquoted source
		// directory makes it the working directory for those commands.
		ArrayList<String> sqlDataloadScript = getOfflineDataloadScripts();
		m_runSQLclCommand.runScript("cd " + StringUtils.trimSingleQuotes(m_migrationContextMap.get("DATALOAD_SOURCE_DIRECTORY")));
		// The session formats expect timestamps with six fractional digits and dates as
		// year-month-day, for example 2020-01-31 13:05:00.123456, so text values in the data files
		// convert on load.
		m_runSQLclCommand
				.runScript("ALTER SESSION SET NLS_TIMESTAMP_FORMAT = 'YYYY-MM-DD HH24:MI:SS.FF6'");
		m_runSQLclCommand
				.runScript("ALTER SESSION SET NLS_DATE_FORMAT = 'YYYY-MM-DD'");

		/** run the LOAD command for each converted table and commit after each */
		for (String str : sqlDataloadScript) {
			m_runSQLclCommand.runScript(str);
			m_runSQLclCommand.runScript("commit");
		}

	}
	/**
	 * Collects column 1 of every row in row order; an empty result gives an empty list, and
	 * offlineDataload then only sets up the session. The finally block closes the result set
	 * whether or not reading fails.
	 */
	private ArrayList<String> getOfflineDataloadScripts() throws Exception{
		ResultSet resultSet = null;
		ArrayList<String> sqlDataloadScript = new ArrayList<String>();
		try {

			resultSet = DBUtil
					.getInstance(m_runSQLclCommand.getConnection())
					.executeOracleQuery(PostgresqlSqlScripts.OFFLINE_DATALOAD_SQLSCRIPT,
							null);

			while (resultSet.next()) {
				sqlDataloadScript.add(resultSet.getString(1));
			}

		} finally {
			DBUtil.closeResultSet(resultSet);
		}
		return sqlDataloadScript;
	}
		
	/* 
	 * 
	 * OFFLINE LOCAL 
	 */
	private void offlineExternalTableLocalDataload() throws Exception {
		// The local directory path is trimmed and quoted before it goes into the directory
		// template; the GRANT below refers to the directory as POSTGRESQL_DATALOAD.
		String create_dir_str = PostgresqlSqlScripts.CREATE_REPLACE_DIRECTORY
				.replace("<directory_name>", StringUtils.addSingleQuotes(m_migrationContextMap.get("EXTERNAL_TABLE_DATALOAD_LOCALDIR").trim()));

		m_runSQLclCommand
				.runScript("ALTER SESSION SET NLS_TIMESTAMP_FORMAT = 'YYYY-MM-DD HH24:MI:SS.FF6'");
		m_runSQLclCommand
				.runScript("ALTER SESSION SET NLS_DATE_FORMAT = 'YYYY-MM-DD'");
		m_runSQLclCommand.runScript(create_dir_str);
		m_runSQLclCommand
				.runScript("GRANT READ, WRITE ON DIRECTORY POSTGRESQL_DATALOAD TO public");
		// Appends to m_externalTableScripts, which writeExternalTableScript reads afterwards, so
		// the file written at the end holds the same DDL that runs here.
		getExternalTableScripts();
		m_runSQLclCommand.runScript("SET FEEDBACK OFF");

		for (String externalTable : m_externalTableScripts) {
			m_runSQLclCommand.runScript(externalTable);
		}
		// One commit follows all the external-table DDL, unlike the per-table commits of the
		// offline path.
		m_runSQLclCommand.runScript("commit");
		writeExternalTableScript();
	}
	/* 
	 * 
	 * OFFLINE REMOTE 
	 */
	
	/*
	 * Transfers the data files to the remote host, then creates the external tables
	 * pointing at the remote directory and writes them to a script file.
	 */
	private void fileTransferAndExternalTables() throws Exception {
		// The directory object points at the remote path that fileTransferDataload copies the data
		// files into.
		String create_dir_str = PostgresqlSqlScripts.CREATE_REPLACE_DIRECTORY
				.replace("<directory_name>", StringUtils.addSingleQuotes(m_migrationContextMap.get("EXTERNAL_TABLE_DATALOAD_REMOTEDIR")));

		fileTransferDataload();
		m_runSQLclCommand.runScript("SET FEEDBACK OFF");
		// These are the same session formats as the other offline paths, so the external tables
		// read dates and timestamps in the same text forms.
		m_runSQLclCommand.runScript("ALTER SESSION SET NLS_TIMESTAMP_FORMAT = 'YYYY-MM-DD HH24:MI:SS.FF6'");
		m_runSQLclCommand.runScript("ALTER SESSION SET NLS_DATE_FORMAT = 'YYYY-MM-DD'");
		m_runSQLclCommand.runScript(create_dir_str);
		m_runSQLclCommand.runScript("GRANT READ, WRITE ON DIRECTORY POSTGRESQL_DATALOAD TO public");
		
		getExternalTableScripts();

		for (String externalTable : m_externalTableScripts) {
			m_runSQLclCommand.runScript(externalTable);
		}
		writeExternalTableScript();
	}		
	/**
	 * Performs the actual file transfer of export files to the end location. It
	 * uses TransferManager facility to perform the heavy lifting. In the mean
	 * time it queries the status of the task every 250ms and waits until it
	 * completes.
	 */
	private void fileTransferDataload() throws Exception {
		// The SSH settings come from the context map; the password and remote directory are
		// trimmed, and a port that does not parse as an int throws NumberFormatException and ends
		// the load.
		String source_path = m_migrationContextMap
				.get("DATALOAD_SOURCE_DIRECTORY");
		String ssh_username = m_migrationContextMap.get("SSH_USERNAME");
		String ssh_password = m_migrationContextMap.get("SSH_PASSWORD").trim();
		String ssh_hostname = m_migrationContextMap.get("SSH_HOSTNAME");
		String ssh_port = m_migrationContextMap.get("SSH_PORT");
		String target_path = m_migrationContextMap.get("EXTERNAL_TABLE_DATALOAD_REMOTEDIR").trim();
		// Only regular .txt files directly in the source directory are sent, as absolute paths.
		// They are listed before the session opens, so a missing directory leaves none open.
		ArrayList<String> allDataFilesNames = getAllDataFilesNames (source_path);
		
		SshLocation sshLocation = new SshLocation(ssh_hostname, Integer.parseInt(ssh_port), ssh_username, null); 
		sshLocation.setPassword(ssh_password);
		// The session connects before the task is created, so an unreachable host fails before
		// anything is queued.
		sshLocation.connect();
		
		// The flags are reset before the listener is attached, so a result left from an earlier
		// transfer on this instance cannot end the wait at once.
		taskDone = false;
		transferFailure = null;
		// Files are named by the absolute local paths built in getAllDataFilesNames.
		FileSet dataFiles = new FileSet (Location.getLocal(), allDataFilesNames);
		
		TransferTask transferTask = TransferManager.INSTANCE.createTransferTask("DataPumpExportFileTransferTask", IRaptorTaskRunMode.NO_GUI, dataFiles, sshLocation, target_path);
		
		// The listener is attached before the task is handed to RaptorTaskManager, so an early
		// finish or failure is not missed.
		transferTask.getDescriptor().addListener(new RaptorTaskAdapter() {			
			@Override
			public void taskFailed(RaptorTaskEvent event) {
				// Failure sets taskDone as well, so the wait ends; the failure is then thrown to
				// runDataLoad, and no external table is created.
				Logger.severe(getClass(), event.getThrowable());
				transferFailure = event.getThrowable();
				taskDone = true;
				m_runSQLclCommand.writeOut(Strings.NEW_LINE
						+ PostgresqlMessages.getString("DATAFILE_TRANSFER_TASK_FAILED")
						+ Strings.NEW_LINE);
			}
			
			@Override
			public void taskFinished(RaptorTaskEvent event) {
				// A normal finish sets only taskDone, so transferFailure stays null and the method
				// returns.
				taskDone = true;	
			}
		});		
		RaptorTaskManager.getInstance().addTask(transferTask);
		
		try {
			// Polls every 250 ms until a listener callback sets taskDone; an InterruptedException
			// ends the wait early through the catch.
			while (!taskDone) {
				Thread.sleep(250);
			}
		} catch (Throwable e) {
			//  we cant do much here, just swallow.
		}
		// The recorded failure is wrapped, so its message reaches the DATALOAD_FAILED output in
		// runDataLoad and the cause stays attached for the log.
		if (transferFailure != null) {
			throw new Exception(transferFailure.getMessage(), transferFailure);
		}
	}

	/**
	 * Executes all the bridge data load commands, substituting the JDBC
	 * connection for the &&JDBCCON placeholder.
	 */
	private void executeDataloadScripts() throws Exception {
		// The JDBCCON context value, with surrounding single quotes removed, replaces each
		// command's &&JDBCCON; commands run in query order, and if runScript throws, the later
		// ones do not run.
		for (int count = 0; count < m_dataloadCommands.length; count++) {
			String bridgeCommand = m_dataloadCommands[count]
					.replace("&&JDBCCON", StringUtils.trimSingleQuotes(m_migrationContextMap.get("JDBCCON")));

			m_runSQLclCommand.runScript(bridgeCommand);
		}
	}
	/**
	 * Get all external table scripts.
	 */
	

	private void getExternalTableScripts() throws Exception {
		// Templates come from the repository query. In each one, the directory placeholder becomes
		// the Oracle directory name, and the record and field delimiter placeholders take the
		// context values as given.
		String[] externalTableScriptsCommands = getDataloadScripts(PostgresqlSqlScripts.GENERATED_EXTERNAL_TABLE_SCRIPTS);
		
		// external tables variables
		String field_delimiter = m_migrationContextMap.get("FIELD_DELIMITER");
		String record_delimiter = m_migrationContextMap.get("RECORD_DELIMITER");
		
		for (int count = 0; count < externalTableScriptsCommands.length; count++) {
			String externalTableCommand = externalTableScriptsCommands[count];
			externalTableCommand = externalTableCommand.replace(PostgresqlConstants.DATALOAD_DIRECTORY, PostgresqlConstants.ORACLE_DIRECTORY_NAME);
			externalTableCommand = externalTableCommand.replace(PostgresqlConstants.EXT_RECORD_DELIMITER, record_delimiter);
			externalTableCommand = externalTableCommand.replace(PostgresqlConstants.EXT_FIELD_DELIMITER, field_delimiter);
			m_externalTableScripts.add(externalTableCommand);
		}
	}
	/**
	 * Get all extracted .txt file names from originating location
	 */
	
	private ArrayList<String> getAllDataFilesNames(String location) {
		
		ArrayList<String> allFileNames = new ArrayList<String>();
		  
		try {
			// The trimmed path is made absolute, so the names added below are full paths even when
			// the context gives a relative directory.
			File folder = new File(location.trim()).getAbsoluteFile();
			String temp = "";
			
			// listFiles returns null when the location is not a directory. The resulting exception
			// is reported here and thrown again, so nothing is transferred or loaded.
			for(final File fileEntry : folder.listFiles()) {
				if (!fileEntry.isDirectory() && fileEntry.isFile()) {
					temp = fileEntry.getName();
					// The text after the last dot is compared case-insensitively, so data.TXT is
					// kept. A name with no dot gives lastIndexOf -1, so the whole name is
					// compared, and a file named just txt is also taken.
					if ( temp.substring(temp.lastIndexOf('.')+1, temp.length()).toLowerCase().equals("txt")) {
						allFileNames.add(folder.getAbsolutePath()+File.separator+ fileEntry.getName());
					}
				}
			}
		}	
		catch (Exception e) {
			m_runSQLclCommand.writeOut(Strings.NEW_LINE
					+ "FAILED File Transfer" + Strings.NEW_LINE);
			e.printStackTrace();
			throw e;
		}		
		return allFileNames;
	}	
	private void writeExternalTableScript() throws Exception {
		String scriptDirectory = m_migrationContextMap
				.get("DDL_SCRIPT_DIRECTORY");
		// The file is opened with FileWriter, so it replaces any earlier file of that name in
		// DDL_SCRIPT_DIRECTORY and uses the platform default encoding.
		PrintWriter pw = new PrintWriter(new FileWriter(scriptDirectory
				+ File.separator + PostgresqlConstants.externalTableFileName));
		String comments_postgresql_ext_script = "-- This is a generated SQL Script file 'oracle_external_table.sql' "
				+ Strings.NEW_LINE
				+ "-- Run this SQL Script in SQLDeveloper Worksheet using PDB admin user to generate all database objects."
				+ Strings.NEW_LINE
				+ "-- Please read 'readme.txt' file for more details."
				+ Strings.NEW_LINE_2;
		pw.write(comments_postgresql_ext_script);
		pw.write("SET ECHO ON" + Strings.NEW_LINE);
		pw.write("SET VERIFY OFF" + Strings.NEW_LINE);
		pw.write("SET FEEDBACK ON" + Strings.NEW_LINE);
		pw.write("SET CLASSIC OFF" + Strings.NEW_LINE);
		pw.write("set serveroutput on" + Strings.NEW_LINE);
		pw.write("spool output_ext.log" + Strings.NEW_LINE_2);
		// The DDL is written in the order it was run, each statement followed by a blank line.
		for (String externalTable : m_externalTableScripts) {
				pw.write(externalTable + Strings.NEW_LINE_2);
		} 
		pw.write(Strings.NEW_LINE + "spool off" + Strings.NEW_LINE);
		pw.close();
	}
	/**
	 * Shared by the online path and both external-table paths; the named query is run through
	 * MigrateSqlQueryExecution on the runner's connection.
	 */
	private String[] getDataloadScripts(String sqlScript) throws SQLException {
	return MigrateSqlQueryExecution.getSQLScripts(sqlScript,
			m_runSQLclCommand.getConnection());
	}
	
	/**
	 * Records the data load type with a success status in the reporting table.
	 */
	private void validateAndSetDataloadStatus() {
		
		// The status is always SUCCESS with an empty message, because this runs only after the
		// chosen path returned without an exception; the load-type label from the switch fills
		// $CaptureType$.
		String dataload_status = "SUCCESS";
		String dataload_message = "";
		
		String sqlScript = PostgresqlSqlScripts.SET_DATALOAD_STATUS
				.replace("$CaptureType$",
						StringUtils.addSingleQuotes(m_dataload_type))
				.replace("$Status$", StringUtils.addSingleQuotes(dataload_status))
				.replace("$Message$",
						StringUtils.addSingleQuotes(dataload_message));
		m_runSQLclCommand.runScript(sqlScript);
			}
	
	private RunSQLclCommand m_runSQLclCommand;

	/**
	 * Written by the transfer listener and read by the polling loop. Each transfer resets them.
	 */
	private volatile boolean taskDone = false;
	private volatile Throwable transferFailure;
	/**
	 * External-table DDL with its placeholders filled. getExternalTableScripts builds it, and both
	 * the run loops and writeExternalTableScript read it; nothing clears it.
	 */
	ArrayList<String> m_externalTableScripts = new ArrayList<String>();
		/**
		 * Set only by onlineDataload, just before executeDataloadScripts reads it.
		 */
		private String[] m_dataloadCommands;
		private String m_reposSchemaName;
	private Map<String, String> m_migrationContextMap;
	/**
	 * The label of the chosen load type that is written to the reporting table; it stays empty
	 * when no case matches.
	 */
	private String m_dataload_type = "";
	private static final Class<?> clazz = PostgresqlDataLoad.class;

}
