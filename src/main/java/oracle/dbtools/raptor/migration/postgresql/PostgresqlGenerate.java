package oracle.dbtools.raptor.migration.postgresql;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Map;

import oracle.dbtools.raptor.migration.core.MigrateGenerate;
import oracle.dbtools.raptor.migration.core.MigrationRunnerContext;
import oracle.dbtools.raptor.migration.core.status.MigrationStatus;
import oracle.dbtools.raptor.migration.core.utils.MigrateSqlQueryExecution;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.StringUtils;
import oracle.dbtools.raptor.migration.core.utils.Strings;
import oracle.dbtools.util.Logger;

/**
 * Generation step: runs the generator in the database, writes the DDL, data-load and data-unload
 * scripts under a new timestamped folder, then records the generate status.
 */
public class PostgresqlGenerate implements MigrateGenerate {

    private RunSQLclCommand m_runSQLclCommand;
    private String m_scriptDirectory;
    private MigrationRunnerContext m_migrationContext;
    private Map<String, String> m_migrationContextMap;

    /*
     * CTOR 
     */
    public PostgresqlGenerate(RunSQLclCommand runSQLcl) {
	super();
	m_runSQLclCommand = runSQLcl;
	
	//get Migration Context Map
	m_migrationContext = MigrationRunnerContext.getInstance();
	m_migrationContextMap = m_migrationContext.getMigrationContextMap();

	
    }

    /**
     * Order matters: the generator must run before its scripts are fetched, and the timestamped
     * directory with its ddl and data subfolders must exist before any writer opens a file there.
     * An exception from any step goes to the catch and marks the status failed, but files already
     * written are kept.
     */
    @Override
    public void runGenerate() {
	// Execute Generate
	try {
	    // Run the GENERATOR
	    generateScripts();

	    //Create the Scripts Directory where all Scripts get Generated
	    setSqlScriptDirectory(StringUtils.trimSingleQuotes(m_migrationContextMap.get("SCRIPT_DIRECTORY")).trim());

	    // Write all the DDL Scripts
	    writeDDLScript();

	    // Write all the DataLoad Scripts
	    writeDataloadScript();

	    // Write all the DataUnload Scripts
	    writeDataUnloadScript();

	    // Generate Status is Successful
	    MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setGenerateStatusSuccess();

	    // Set the Generate Status
	    validateAndSetGenerateStatus();

	    // Write the Success message to INFO:[Command Line Window]
	    m_runSQLclCommand.writeOut(Strings.NEW_LINE + PostgresqlMessages.getString("GENERATION_COMPLETED") + Strings.NEW_LINE);

	    //Write the CURRENT_MIGRATION_STATUS to INFO:[Command Line Window]
	    m_runSQLclCommand.writeOut("Current Status -> " + MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus() + Strings.NEW_LINE_2);

	} catch (Exception e) {
	    // Write the Failure message to INFO:[Command Line Window]
	    m_runSQLclCommand.writeOut(Strings.NEW_LINE + PostgresqlMessages.getString("GENERATION_FAILED") + Strings.NEW_LINE + e.getMessage() + Strings.NEW_LINE);

	    // write to the log
	    Logger.severe(clazz, "Generation Failed", e);

	    // Generate Status is FAILED
	    MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).setGenerateStatusFailed();
	}
    }

    /**
     * Fills the EXECUTE_GENERATOR placeholders. Names and the schema password go in as quoted SQL
     * literals, and the convert version goes in as a bare integer.
     */
    private void generateScripts() {

	// Replace the Source Project Name, Convert Version for the GENERATOR
	String generateScript = PostgresqlSqlScripts.EXECUTE_GENERATOR.replace("$projectName$", StringUtils.addSingleQuotes(PostgresqlConstants.projectName))
		.replace("$sourceDatabase$", StringUtils.addSingleQuotes(PostgresqlConstants.sourceDatabase))
		.replace("$convertedVersion$", Integer.toString(PostgresqlConstants.convertVersion))
		.replace("$schemaPassword$", StringUtils.addSingleQuotes(PostgresqlConstants.schemaPassword));

	//Run the GENERATOR script
	m_runSQLclCommand.runScript(generateScript);	
    }

    /**
     * Both script helpers run the given callable on the migration connection and return its
     * scripts as an array, one entry per script.
     */
    private String[] getDDLScripts(String sqlScript) throws SQLException {
	return MigrateSqlQueryExecution.getSQLScripts(sqlScript, m_runSQLclCommand.getConnection());
    }

    private String[] getDataloadScripts(String sqlScript) throws SQLException {
	return MigrateSqlQueryExecution.getSQLScripts(sqlScript, m_runSQLclCommand.getConnection());
    }

    /**
     * Writes ddl/oracle_ddl.sql, with a SQL*Plus-style header and a spool around the DDL. It
     * throws if the ddl subfolder does not exist.
     */
    private void writeDDLScript() throws Exception {
	//Execute get_all_schema_objects that returns the DDL of all schema objects
	String[] sqlScriptsCommands = getDDLScripts(PostgresqlSqlScripts.GENERATED_DDL_SCRIPTS);

	PrintWriter pw = new PrintWriter(
		new FileWriter(m_scriptDirectory + File.separator + PostgresqlConstants.ddl_directory + File.separator + PostgresqlConstants.ddlFileName));

	String comments_postgresql_ddl_script = "-- This is a generated SQL Script file 'postgresql_ddl.sql' " + Strings.NEW_LINE +
		"-- Run this SQL Script in SQLDeveloper Worksheet using PDB admin user to generate all database objects." + Strings.NEW_LINE +
		"-- Please read 'readme.txt' file for more details." + Strings.NEW_LINE_2;

	//Write Comments and SQL*Plus Scripts Header 
	pw.write(comments_postgresql_ddl_script);
	pw.write("SET ECHO ON" + Strings.NEW_LINE);
	pw.write("SET VERIFY OFF" + Strings.NEW_LINE);
	pw.write("SET FEEDBACK ON" + Strings.NEW_LINE);
	pw.write("SET CLASSIC OFF" + Strings.NEW_LINE);
	pw.write("set serveroutput on" + Strings.NEW_LINE);
	// Everything up to "spool off" is captured in output.log, relative to where the script is run.
	pw.write("spool output.log" + Strings.NEW_LINE_2);

	for (int count = 0; count < sqlScriptsCommands.length; count++) {
	    // The ';' terminator is added here, and statements are written in the order the call
	    // returns them.
	    pw.write(sqlScriptsCommands[count] + ";" + Strings.NEW_LINE_2);
	}

	pw.write(Strings.NEW_LINE + "spool off" + Strings.NEW_LINE);
	pw.close();
    }

    private void writeDataloadScript() throws Exception {
	//Execute get_all_bridge_dataload that load PostgreSQL Data in to ORACLE_BRIDGE
	String[] dataloadScriptsCommands = getDataloadScripts(PostgresqlSqlScripts.GENERATED_DATALOAD_SCRIPTS);

	PrintWriter pw = new PrintWriter(new FileWriter(m_scriptDirectory + File.separator + PostgresqlConstants.data_directory
		+ File.separator + PostgresqlConstants.postgresqlDataLoadFileName));

	String comments_postgresql_dataload_script = "-- This is a generated SQL Script file 'postgresql_dataload.sql' " + Strings.NEW_LINE +
		"-- Run this SQL Script in SQLDeveloper Worksheet using PDB admin user to generate all Bridge Data load objects." + Strings.NEW_LINE +
		"-- Please read 'readme.txt' file for more details." + Strings.NEW_LINE_2;

	//Write Comments and SQL*Plus Scripts Header 
	pw.write(comments_postgresql_dataload_script);
	pw.write("SET ECHO ON" + Strings.NEW_LINE);
	pw.write("SET VERIFY OFF" + Strings.NEW_LINE);
	pw.write("SET FEEDBACK ON" + Strings.NEW_LINE);
	pw.write("SET CLASSIC OFF" + Strings.NEW_LINE);
	pw.write("set serveroutput on" + Strings.NEW_LINE);
	pw.write("spool data_output.log" + Strings.NEW_LINE_2);
	// Defines the JDBCCON substitution variable from the run settings, ahead of the statements
	// that follow.
	pw.write("define JDBCCON = " + m_migrationContextMap.get("JDBCCON") + Strings.NEW_LINE_2);

	for (int count = 0; count < dataloadScriptsCommands.length; count++) {
	    // Unlike the DDL file, no terminator is added, so the load scripts are written exactly as
	    // returned.
	    pw.write(dataloadScriptsCommands[count] + Strings.NEW_LINE_2);
	}

	pw.write(Strings.NEW_LINE + "spool off" + Strings.NEW_LINE);
	pw.close();
    }

    /**
     * Writes data/postgresql_dataunload.sh, which feeds every unload command to a single psql
     * session.
     */
    private void writeDataUnloadScript() throws Exception {
	//Generate PostgreSQL Unloader scripts
	String[] dataUnloadScriptsCommands = getDataloadScripts(PostgresqlSqlScripts.GENERATED_DATA_UNLOAD_SCRIPTS);

	PrintWriter pw = new PrintWriter(new FileWriter(m_scriptDirectory + File.separator + PostgresqlConstants.data_directory + File.separator + PostgresqlConstants.postgresqlDataUnLoadFileName));

	// A '|' in the setting becomes the three characters ',' before the value is quoted.
	String field_delimiter = StringUtils.addSingleQuotes(m_migrationContextMap.get("FIELD_DELIMITER").replace("|", "','"));
	// Newlines are removed from the record delimiter before it is quoted.
	String record_delimiter = StringUtils.addSingleQuotes(m_migrationContextMap.get("RECORD_DELIMITER").replace("\n", ""));
	String null_delimiter = StringUtils.addSingleQuotes(m_migrationContextMap.get("FIELD_DELIMITER").replace("|", ""));
	// The shell replaces $output_data_dir with the sixth argument when the here-document is read,
	// so every unload path lands in the directory given at run time. The script is a shell script,
	// so the separator is '/' whatever system generates it.
	String unload_directory = PostgresqlConstants.OUTPUT_DATA_DIRECTORY + "/";
	
	String comments_postgresql_dataunload_script = "# This is a generated Shell Script file 'postgresql_dataunload.sh' " + Strings.NEW_LINE +
		"# Run this Shell Script in PostgreSQL psql commandline to get Data files." + Strings.NEW_LINE +
		"# Please read 'readme.txt' file for more details." + Strings.NEW_LINE_2;

	//Write Comments and PostgreSQL Scripts Header 
	pw.write(comments_postgresql_dataunload_script);
	// Positional arguments: 1 user, 2 password, 3 host, 4 database, 5 port, 6 output data
	// directory. The EOF marker is unquoted, so the shell expands $ variables inside the
	// here-document.
	pw.write(PostgresqlConstants.DATA_UNLOAD_HEADER + Strings.NEW_LINE_2);

	for (int count = 0; count < dataUnloadScriptsCommands.length; count++) {
            String unloadCommand = dataUnloadScriptsCommands[count];
            unloadCommand = unloadCommand.replace(PostgresqlConstants.RECORD_DELIMITER, record_delimiter);
            unloadCommand = unloadCommand.replace(PostgresqlConstants.NULL_DELIMITER, null_delimiter);
            unloadCommand = unloadCommand.replace(PostgresqlConstants.DIRECTORY, unload_directory);
            unloadCommand = unloadCommand.replaceAll(PostgresqlConstants.FIELD_DELIMITER, field_delimiter);	   
            pw.write(unloadCommand + Strings.NEW_LINE_2);
	}

	// Ends the here-document opened by "<< EOF". It must stay alone on its own line.
	pw.write(PostgresqlConstants.DATA_UNLOAD_FOOTER + Strings.NEW_LINE);
	pw.close();
    }

    /*
     * Setting up the Directories of Generated SQL Scripts
     */
    @Override
    public void setSqlScriptDirectory(String sqlScriptDirectory) {
	String ddlScriptDirectory = "";
	String dataScriptDirectory = "";
	File directory = null;	

	// Values shorter than two characters after trimming are ignored and leave m_scriptDirectory
	// unchanged. Colons in the instant text are replaced with '-' because Windows file names
	// cannot contain ':'.
	if (sqlScriptDirectory != null && sqlScriptDirectory.trim().length() > 1) {
	    // Current Date/time Instance
	    Instant instant = Instant.now();

	    //Directory for all Scripts
	    m_scriptDirectory = sqlScriptDirectory +  File.separator + instant.toString().replace(":", "-");

	    //Create the Script Directory
	    directory = new File(m_scriptDirectory);

	    // mkdir creates one level only, so SCRIPT_DIRECTORY itself must already exist. If the
	    // timestamped folder already exists, nothing is created and the directory keys are not
	    // updated.
	    if (!directory.exists()) {
		// Create the Directory
		directory.mkdir();

		//Sub-Dierectory 
		ddlScriptDirectory = m_scriptDirectory + File.separator + PostgresqlConstants.ddl_directory;
		dataScriptDirectory = m_scriptDirectory + File.separator + PostgresqlConstants.data_directory;

		//Create DDL Directory
		(new File(ddlScriptDirectory)).mkdir();

		//Create Data Directory
		(new File(dataScriptDirectory)).mkdir();

		//Migration Context Map
		m_migrationContextMap.put("DDL_SCRIPT_DIRECTORY", ddlScriptDirectory );
		m_migrationContextMap.put("DATA_SCRIPT_DIRECTORY", dataScriptDirectory );

		//Migration Run Time Context
		m_migrationContext.getMigrationContextMap().put("DDL_SCRIPT_DIRECTORY", ddlScriptDirectory );
		m_migrationContext.getMigrationContextMap().put("DATA_SCRIPT_DIRECTORY", dataScriptDirectory );
	    }
	}	
    }

    /**
     * Always reports SUCCESS with an empty message. It runs only after all three script files were
     * written.
     */
    private void validateAndSetGenerateStatus() {
	String generate_status = "SUCCESS";
	String generate_message = "";

	//REPORT: EXECUTE POSTGRESQL_REPORTS.SetMigrationGenerateStatus($Status$, $Message$) 
	String sqlScript = PostgresqlSqlScripts.SET_GENERATE_STATUS.replace("$Status$", StringUtils.addSingleQuotes(generate_status))
		.replace("$Message$", StringUtils.addSingleQuotes(generate_message));

	// Run the EXECUTE POSTGRESQL_REPORTS.SetMigrationGenerateStatus
	m_runSQLclCommand.runScript(sqlScript);
    }

    // Class used for logging
    private static final Class<?> clazz = PostgresqlGenerate.class;
}
