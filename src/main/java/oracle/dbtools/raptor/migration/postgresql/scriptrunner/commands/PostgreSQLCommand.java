/*
 * Handles the SQLcl MIGRATE command and its shortened forms from mig to migrate. beginEvent takes
 * the shared context from MigrationRunnerContext.getInstance() and fills its map with default
 * project, schema and delimiter values. handleEvent then checks the connection and passes the
 * command and that context to PostgreSQLCmdParser. Depending on the parser's result code, it
 * stops, prints a help topic, or returns false so the script runner carries on with the text.
 */
package oracle.dbtools.raptor.migration.postgresql.scriptrunner.commands;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.migration.core.MigrationRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class PostgreSQLCommand extends CommandListener implements SQLCLService, IHelp {

/**
 * Returned unchanged by the getExtension methods that describe this extension to SQLcl.
 */
private String VERSION =  "0.1.0.0.0";
private String NAME    =  "DB Migration command";
private String DESC    =  "Enable Database Migration in SQLcl";
private MigrationRunnerContext m_migrationContext;
private Map<String, String> m_migrationContextMap;
/**
 * These defaults are written into the shared migration context map on every beginEvent, and the
 * delimiter strings are stored as they are.
 */
private String m_projectName         = "POSTGRESQL_PROJECT";
private String m_schemaNames         = "public";
private String m_field_delimiter     = "<EOFD>|<EOFD>";
private String m_record_delimiter    = "<EOFD><EORD>";

/**
 * Whole-string form of a valid help request: a mig prefix, then help, then one topic. Several
 * topics accept a shortened form of their word, e.g. "migrate help capt" or "MIG HELP postgresql".
 * An extra trailing word makes the match fail.
 */
private static final String PGSQLMIGHELPCMD = "(?i:mig(?:|r|ra|rat|rate))\\s+(?i:help)\\s+" +
		"(?:(?i:ins(?:|t|ta|tal|tall))|(?i:uni(?:|n|ns|nst|nsta|nstal|nstall))|(?i:capt(?:|u|ur|ure))" +
		"|(?i:conv(?:|e|er|ert))|(?i:trans(?:late))|(?i:gen(?:|e|er|era|erat|erate))|(?i:dep(?:|l|lo|loy))" +
		"|(?i:data(?:|l|lo|loa|load))|(?i:clean)|(?i:off|offline)|(?i:preview))" +
		"|(?i:mig(?:|r|ra|rat|rate))\\s+(?i:help)\\s+(?i:POSTGRESQL)";

@Override
public Class<? extends CommandListener> getCommandListener() { return this.getClass(); }

@Override
public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	// Trimming keeps surrounding spaces from breaking the whole-string matches below. Splitting on
	// runs of whitespace counts "migrate   capture" as two words.
	String migcmd = cmd.getSql().trim();
	String[] strs= migcmd.split("\\s+");	
	//Check if it is a migrate command
	if (migcmd.matches("^(?i:mig(?:|r|ra|rat|rate)).*$")) {
		//Check if there are at least two words in the command sequence
		if (strs.length < 2) {
			//If only migrate is provided then the migrate help is shown
			ctx.write(getHelp());
			// This returns before the connection check, so a bare MIGRATE prints the overview even
			// with no connection.
			return true;
		}
		
		try {
			// A null or dead connection stops here with MIG_NO_CONNECTION. isValid waits at most
			// 10 seconds, and an SQLException from it is handled the same way.
			if (conn == null || !conn.isValid(10)) {
				ctx.write(HelpMessages.getString("MIG_NO_CONNECTION"));
				return true;
			}
		} catch (SQLException e) {
			ctx.write(HelpMessages.getString("MIG_NO_CONNECTION"));
			return true;
		}
		
		// The parser gets the context set in beginEvent, so beginEvent must have run first.
		PostgreSQLCmdParser migParser = new PostgreSQLCmdParser(conn, ctx, migcmd, m_migrationContext);
		// Result 1 returns true at once, and 3 breaks to the final return true. Results 4 and any
		// other value return false.
		switch (migParser.processCommand()) {
			case 1:
				return true;
			case 2:	
				Pattern ptrn = null;
				Matcher m = null;
				//Check if the help command is requested
				
				if (migcmd.matches("(?i:mig(?:|r|ra|rat|rate))\\s+(?i:help)")) {
					//Show the migrate help overview
					ctx.write(getHelp());
					return true;
				}
				
				if (migcmd.matches(PGSQLMIGHELPCMD)) {
					
					/*****************************************************
					* Start processing PostgreSQL migration help commands *
					*****************************************************/
					/* Source Database Command */
					ptrn = Pattern.compile("(?i:POSTGRESQL)");						
					// Each check below uses find on the whole command and returns on the first
					// hit, so the order of the checks decides which topic wins.
					m = ptrn.matcher(migcmd);
					if (m.find()) {
						ctx.write(HelpMessages.getString("MIG_HELP_SOURCEDB"));
						return true;
					}
					
					/* Install Command (word boundary so that uninstall is not taken for install) */
					ptrn = Pattern.compile("\\b(?i:ins(?:|t|ta|tal|tall))");						
					m = ptrn.matcher(migcmd);
					if (m.find()) {
						ctx.write(HelpMessages.getString("MIG_HELP_INSTALL"));
						return true;
					}
						
					/* Uninstall Command */
					ptrn = Pattern.compile("(?i:uni(?:|n|ns|nst|nsta|nstal|nstall))");
					m = ptrn.matcher(migcmd);
					if (m.find()) {
						ctx.write(HelpMessages.getString("MIG_HELP_UNINSTALL"));
						return true;
					}

					/* Capture Command */
					ptrn = Pattern.compile("(?i:capt(?:|u|ur|ure))");
					m = ptrn.matcher(migcmd);
					if (m.find()) {
						ctx.write(HelpMessages.getString("MIG_HELP_CAPTURE"));
						return true;
					}

					/* Produce Converted Database Command */
					ptrn = Pattern.compile("(?i:conv(?:|e|er|ert))");
					m = ptrn.matcher(migcmd);
					if (m.find()) {
						ctx.write(HelpMessages.getString("MIG_HELP_CONVERT"));
						return true;
					}
					
					/* Packaging Translation Command */
					ptrn = Pattern.compile("(?i:trans(?:late))");						
					m = ptrn.matcher(migcmd);
					if (m.find()) {
						ctx.write(HelpMessages.getString("MIG_HELP_TRANSLATE"));
						return true;
					}
					
					/* Generate DDL Command */
					ptrn = Pattern.compile("(?i:gen(?:|e|er|era|erat|erate))");
					m = ptrn.matcher(migcmd);
					if (m.find()) {
						ctx.write(HelpMessages.getString("MIG_HELP_GENERATE"));
						return true;
					}
					
					/* Deploy Change Command */
					ptrn = Pattern.compile("(?i:dep(?:|l|lo|loy))");
					m = ptrn.matcher(migcmd);
					if (m.find()) {
						ctx.write(HelpMessages.getString("MIG_HELP_DEPLOY"));
						return true;
					}
					
					/* Data load Command */
					ptrn = Pattern.compile("(?i:data(?:|l|lo|loa|load))");
					m = ptrn.matcher(migcmd);
					if (m.find()) {
						ctx.write(HelpMessages.getString("MIG_HELP_DATALOAD"));
						return true;
					}
					
					/* Clean Command */
					ptrn = Pattern.compile("(?i:clean)");
					m = ptrn.matcher(migcmd);
					if (m.find()) {
						ctx.write(HelpMessages.getString("MIG_HELP_CLEAN"));
						return true;
					}
					
					/* Offline Script Command */
					ptrn = Pattern.compile("(?i:off|offline)");
					m = ptrn.matcher(migcmd);
					if (m.find()) {
						ctx.write(HelpMessages.getString("MIG_HELP_OFFLINESCRIPT"));
						return true;
					}
					/* Preview Command */
					ptrn = Pattern.compile("(?i:preview)");						
					m = ptrn.matcher(migcmd);
					if (m.find()) {
						ctx.write(HelpMessages.getString("MIG_HELP_PREVIEW"));
						return true;
					}
					
				} else {
					ctx.write(HelpMessages.getString("MIG_SYNTAX_ERROR"));
					ctx.write(getHelp());
					return true;
				}
				break;
			case 3:
				break;
			case 4:
			//If command is not recognized continue in scriptRunner
				return false;
			default:
				return false;
		}
		return true;
	} 
	return false;
}

@Override
public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	m_migrationContext = MigrationRunnerContext.getInstance();
    // Each call resets these four keys to the defaults, replacing whatever the shared map held for
    // them.
    m_migrationContextMap = m_migrationContext.getMigrationContextMap();
    //Store the default context information
    m_migrationContextMap.put("PROJECT_NAME", m_projectName);
    m_migrationContextMap.put("SCHEMA_NAMES", m_schemaNames);
    m_migrationContextMap.put("FIELD_DELIMITER", m_field_delimiter);
    m_migrationContextMap.put("RECORD_DELIMITER", m_record_delimiter);
}

@Override
public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	//Not used at the moment
}

@Override
public String getCommand() {
	return "MIGRATE";
}

@Override
public String getHelp() {
	return HelpMessages.getString("MIG_HELP_OVERVIEW");
}

@Override
public boolean isSqlPlus() {
	return false;
}

@Override
public String getExtensionDescription() {
	return DESC;
}

@Override
public String getExtensionName() {
	return NAME;
}

@Override
public String getExtensionVersion() {
	return VERSION;
}

}
