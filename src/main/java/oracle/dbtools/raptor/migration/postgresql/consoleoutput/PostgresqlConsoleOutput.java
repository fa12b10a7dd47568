/*
 * Runs fixed SQLcl statement sequences that print PostgreSQL migration status to the console, one
 * sequence each for the repository, capture, convert, generate, deploy and data load phases.
 * getInstance stores the SQLcl runner in a static field and lazily creates the single shared
 * instance. Each get…ConsoleOutput method then feeds the matching static list to that runner one
 * statement at a time. A statement that throws has its message written out and the loop goes on,
 * so the closing SET SERVEROUTPUT OFF still runs after a failed block.
 */
package oracle.dbtools.raptor.migration.postgresql.consoleoutput;

import java.util.ArrayList;

import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.Strings;

public class PostgresqlConsoleOutput {

	       
	/**
	 * Created on the first getInstance call and kept for the life of the class; it stays null
	 * until then.
	 */
	private static PostgresqlConsoleOutput 			   _singletonPostgresqlConsoleOutput = null;
	/**
	 * Runner used by every output method; it is static, so getInstance must have been called
	 * before any get…ConsoleOutput method.
	 */
	private static RunSQLclCommand 				 m_runSQLclCommand = null;

	/**
	 * Returns the shared instance without creating it, so it returns null if getInstance has never
	 * been called.
	 */
	public static PostgresqlConsoleOutput getPostgresqlConsoleOutput() {
		
		return _singletonPostgresqlConsoleOutput;
	}
	
    public static PostgresqlConsoleOutput getInstance(RunSQLclCommand runSQLcl) {  
    	// Assigned before the null check, so a later call with a different runner redirects output
    	// for the existing instance too.
    	m_runSQLclCommand = runSQLcl;
    	if(_singletonPostgresqlConsoleOutput == null) {
    		_singletonPostgresqlConsoleOutput = new PostgresqlConsoleOutput();
    	}
    	return _singletonPostgresqlConsoleOutput;
    }
	
    /**
     * Runs the repository sequence in list order.
     */
    public void getRepositoryConsoleOutput() {
    	
		for(String str : repositoryConsoleOutput) 
		{
			try{
				m_runSQLclCommand.runScript(str); 
			} catch (Exception e) {
		    	// Writes the failure message followed by two line breaks, then moves on to the
		    	// next statement instead of stopping.
		    	m_runSQLclCommand.writeOut(e.getMessage() + Strings.NEW_LINE_2);
			}
		}
    }
    
    public void getCaptureConsoleOutput() {
    	
		for(String str : captureConsoleOutput) 
		{
			try{
				m_runSQLclCommand.runScript(str); 
			} catch (Exception e) {
		    	m_runSQLclCommand.writeOut(e.getMessage() + Strings.NEW_LINE_2);
			}
		}
    }
    
    public void getConvertConsoleOutput() {
    	
		for(String str : convertConsoleOutput) 
		{
			try{
				m_runSQLclCommand.runScript(str); 
			} catch (Exception e) {
		    	m_runSQLclCommand.writeOut(e.getMessage() + Strings.NEW_LINE_2);
			}
		}
    }
    
    public void getGenerateConsoleOutput() {
    	
		for(String str : generateConsoleOutput) 
		{
			try{
				m_runSQLclCommand.runScript(str); 
			} catch (Exception e) {
		    	m_runSQLclCommand.writeOut(e.getMessage() + Strings.NEW_LINE_2);
			}
		}
    }

    public void getDeployConsoleOutput() {
    	
		for(String str : deployConsoleOutput) 
		{
			try{
				m_runSQLclCommand.runScript(str); 
			} catch (Exception e) {
		    	m_runSQLclCommand.writeOut(e.getMessage() + Strings.NEW_LINE_2);
			}
		}
    }
    

    public void getDataloadConsoleOutput() {
    	
		for(String str : dataloadConsoleOutput) 
		{
			try{
				m_runSQLclCommand.runScript(str); 
			} catch (Exception e) {
		    	m_runSQLclCommand.writeOut(e.getMessage() + Strings.NEW_LINE_2);
			}
		}
    }
    
    /**
     * Turns server output on so the procedure's DBMS_OUTPUT text is shown, and feedback off so
     * SQLcl adds no completion message. It then runs the block and turns server output off again.
     */
    public final static ArrayList<String> repositoryConsoleOutput = new ArrayList<String>() {
		{
			add("SET SERVEROUTPUT ON");
			add("SET FEEDBACK OFF");
			add("BEGIN" + Strings.NEW_LINE +
				"POSTGRESQL_REPORTS.MigrationRespositoryConsoleoutput();" + Strings.NEW_LINE +
				"END;" + Strings.NEW_LINE);
			add("SET SERVEROUTPUT OFF");
		}
 	};
 	
    /**
     * Unlike the repository sequence, this one and the later phase sequences also call
     * ShowMigrationAllStatus after the phase procedure, in the same block.
     */
    public final static ArrayList<String> captureConsoleOutput = new ArrayList<String>() {
		{
			add("SET SERVEROUTPUT ON");
			add("SET FEEDBACK OFF");
			add("BEGIN" + Strings.NEW_LINE +
					"POSTGRESQL_REPORTS.MigrationCaptureConsoleoutput();" + Strings.NEW_LINE +
					"POSTGRESQL_REPORTS.ShowMigrationAllStatus();" + Strings.NEW_LINE +
					"END;" + Strings.NEW_LINE);
			add("SET SERVEROUTPUT OFF");
		}
    };
    
    public final static ArrayList<String> convertConsoleOutput = new ArrayList<String>() {
		{
			add("SET SERVEROUTPUT ON");
			add("SET FEEDBACK OFF");
			add("BEGIN" + Strings.NEW_LINE +
					"POSTGRESQL_REPORTS.MigrationConvertConsoleoutput();" + Strings.NEW_LINE +
					"POSTGRESQL_REPORTS.ShowMigrationAllStatus();" + Strings.NEW_LINE +
					"END;" + Strings.NEW_LINE);
			add("SET SERVEROUTPUT OFF");
		}
    };
    
    public final static ArrayList<String> generateConsoleOutput = new ArrayList<String>() {
		{
			add("SET SERVEROUTPUT ON");
			add("SET FEEDBACK OFF");
			add("BEGIN" + Strings.NEW_LINE +
					"POSTGRESQL_REPORTS.MigrationGenerateConsoleoutput();" + Strings.NEW_LINE +
					"POSTGRESQL_REPORTS.ShowMigrationAllStatus();" + Strings.NEW_LINE +
					"END;" + Strings.NEW_LINE);
			add("SET SERVEROUTPUT OFF");
		}
    };

    
    public final static ArrayList<String> deployConsoleOutput = new ArrayList<String>() {
		{
			add("SET SERVEROUTPUT ON");
			add("SET FEEDBACK OFF");
			add("BEGIN" + Strings.NEW_LINE +
					"POSTGRESQL_REPORTS.MigrationDeployConsoleoutput();" + Strings.NEW_LINE +
					"POSTGRESQL_REPORTS.ShowMigrationAllStatus();" + Strings.NEW_LINE +
					"END;" + Strings.NEW_LINE);
			add("SET SERVEROUTPUT OFF");
		}
    };
    
    /**
     * Same four-step shape as the other phases, calling the data load procedure.
     */
    public final static ArrayList<String> dataloadConsoleOutput = new ArrayList<String>() {
		{
			add("SET SERVEROUTPUT ON");
			add("SET FEEDBACK OFF");
			add("BEGIN" + Strings.NEW_LINE +
					"POSTGRESQL_REPORTS.MigrationDataloadConsoleoutput();" + Strings.NEW_LINE +
					"POSTGRESQL_REPORTS.ShowMigrationAllStatus();" + Strings.NEW_LINE +
					"END;" + Strings.NEW_LINE);
			add("SET SERVEROUTPUT OFF");
		}
    };
}
