/*
 * Drives a staged database migration (repository install, capture, convert, translate, generate,
 * deploy, data load) through the command runner, with one stage object doing the work and a
 * console-output singleton reporting it. Before a stage runs, its method reads the current
 * migration status from the connection. When the prerequisite stage is not recorded as done, it
 * first calls the earlier stage's method, so one request can chain back to capture or install. The
 * shared _continueMigration flag stops the chain once a stage meets a blocking status. cmdAction,
 * set by migrateOnAction, tells migrateGenerate whether a full run is in progress.
 */
package oracle.dbtools.raptor.migration.postgresql.scriptrunner.actions;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.text.MessageFormat;

import oracle.dbtools.raptor.migration.core.MigrateCmdExecutor;
import oracle.dbtools.raptor.migration.core.MigrationRunnerContext;
import oracle.dbtools.raptor.migration.core.status.MigrationStatus;
import oracle.dbtools.raptor.migration.core.utils.MigrateUtils;
import oracle.dbtools.raptor.migration.core.utils.RunSQLclCommand;
import oracle.dbtools.raptor.migration.core.utils.Strings;
import oracle.dbtools.raptor.migration.postgresql.PostgresqlCapture;
import oracle.dbtools.raptor.migration.postgresql.PostgresqlConvert;
import oracle.dbtools.raptor.migration.postgresql.PostgresqlDataLoad;
import oracle.dbtools.raptor.migration.postgresql.PostgresqlDeploy;
import oracle.dbtools.raptor.migration.postgresql.PostgresqlGenerate;
import oracle.dbtools.raptor.migration.postgresql.PostgresqlMessages;
import oracle.dbtools.raptor.migration.postgresql.PostgresqlPreview;
import oracle.dbtools.raptor.migration.postgresql.PostgresqlRepository;
import oracle.dbtools.raptor.migration.postgresql.PostgresqlTranslate;
import oracle.dbtools.raptor.migration.postgresql.consoleoutput.PostgresqlConsoleOutput;
import oracle.dbtools.raptor.migration.postgresql.reports.PostgresqlReports;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.commands.HelpMessages;
import oracle.dbtools.raptor.migration.postgresql.status.PostgresqlStatus;


public class PostgresqlMigrate 
{
  /**
   * Runner used for output and for the connection whose migration status every stage check reads;
   * it is passed to each stage object.
   */
  private final RunSQLclCommand m_runSQLclCommand;
  
  /**
   * Source connection string, set only by the two-argument constructor. It stays null for
   * instances built with the runner alone, and is passed to online capture and preview.
   */
  private String srcConn;
  private static final String LS = System.getProperty( "line.separator" );
  
  /**
   * Action last passed to migrateOnAction. It stays null when a stage method is called directly,
   * and then migrateGenerate never runs translate first.
   */
  private MigrateCmdExecutor.ACTION cmdAction = null;
  
  public PostgresqlMigrate(RunSQLclCommand runSQLcl, String jdbc_conn)
  {
    this(runSQLcl);
    srcConn = jdbc_conn;
  }
  
  public PostgresqlMigrate(RunSQLclCommand runSQLcl)
  {
    m_runSQLclCommand = runSQLcl;
  }
  
  /**
   * Online capture refuses to run when a non-empty status is already recorded. When the status is
   * null, validateAndStatusCheckForRepository returns false and clears _continueMigration.
   * migrateInstall then gets the same false result and installs the repository, and only after
   * that is the flag set back to true. An empty status string skips the install, because the check
   * treats any non-null status as an existing repository.
   */
  public void  migrateCapture()
  {
    String status = MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus();
    if (status != null && status.length()>0)
    {
      String msg = MessageFormat.format(PostgresqlMessages.getString("PROJECT_STATUS"), status, HelpMessages.getString("MIG_HELP_CLEAN"));
      m_runSQLclCommand.writeOut(msg);
      _continueMigration=false;
      return;
    }
    if (!validateAndStatusCheckForRepository(m_runSQLclCommand))
    {
      migrateInstall();
      // The flag must be restored after migrateInstall, because both repository checks left it
      // false and every later stage test would otherwise stop the chain.
      _continueMigration=true; //assume continue
    }
    PostgresqlCapture postgresql_capture = new PostgresqlCapture(m_runSQLclCommand, srcConn);
    postgresql_capture.runCapture();
    PostgresqlConsoleOutput consoleOutput = PostgresqlConsoleOutput.getInstance(m_runSQLclCommand);
    consoleOutput.getCaptureConsoleOutput();
  }
  
  /**
   * Same steps as migrateCapture, except that the capture object is built without srcConn and
   * runOfflineCapture is called.
   */
  public void  migrateOfflineCapture()
  {
    String status = MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus();
    if (status != null && status.length()>0)
    {
      String msg = MessageFormat.format(PostgresqlMessages.getString("PROJECT_STATUS"), status, HelpMessages.getString("MIG_HELP_CLEAN"));
      m_runSQLclCommand.writeOut(msg);
      _continueMigration=false;
      return;
    }
    if (!validateAndStatusCheckForRepository(m_runSQLclCommand))
    {
      migrateInstall();
      _continueMigration=true; //assume continue
    }
    PostgresqlCapture postgresql_capture = new PostgresqlCapture(m_runSQLclCommand);
    postgresql_capture.runOfflineCapture();
    PostgresqlConsoleOutput consoleOutput = PostgresqlConsoleOutput.getInstance(m_runSQLclCommand);
    consoleOutput.getCaptureConsoleOutput();
  }
  
  /**
   * When capture is not recorded as done and the chain may continue, capture runs first. Offline
   * capture is chosen when the context flag OFFLINE_CAPTURE is "TRUE", online capture for any
   * other non-null value, and no capture at all when the flag is absent. Convert then runs only on
   * CAPTURE_SUCCESS or CONVERT_CLEARED; any other status prints the project status with the
   * clean-up hint and stops the chain.
   */
  public void migrateConvert() {
    if (!validateAndStatusCheckForCapture(m_runSQLclCommand) && _continueMigration)
    {
      //check for offline capture
      String isoffline = MigrationRunnerContext.getCurrentMigrationContext().getMigrationContextMap().get("OFFLINE_CAPTURE");
      if (isoffline != null)
      {
        if (isoffline.equals("TRUE"))
          migrateOfflineCapture();
        else
          migrateCapture();
      }
    }
    // Read again because the capture above may have changed the status.
    String status = MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus();
    if (_continueMigration && status!=null)
    {
      if (status.equals("CAPTURE_SUCCESS") ||  status.equals("CONVERT_CLEARED"))
      {
          PostgresqlConvert postgresql_convert = new PostgresqlConvert(m_runSQLclCommand);
          postgresql_convert.runConvert();
          PostgresqlConsoleOutput consoleOutput = PostgresqlConsoleOutput.getInstance(m_runSQLclCommand);
          consoleOutput.getConvertConsoleOutput();
      }
      else
      {
        String msg = MessageFormat.format(PostgresqlMessages.getString("PROJECT_STATUS"), status, HelpMessages.getString("MIG_HELP_CLEAN"));
        m_runSQLclCommand.writeOut(msg);
        _continueMigration=false;
        return;
      }
    }else
    {
      // Reached when the chain was stopped or no status is recorded. The status is read again and
      // printed as is, so a null status prints as "null".
      m_runSQLclCommand.writeOut("Current Status -> "+ MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus() + Strings.NEW_LINE_2);
    }
  }
  
  /**
   * Convert runs first only when it is not recorded as done and the chain may continue; translate
   * then needs CONVERT_SUCCESS or GENERATE_CLEARED. TRANSLATE_SUCCESS counts as convert done, so
   * convert is skipped. It does not pass the translate test, though, so a repeated translate
   * prints the status and stops the chain.
   */
  public void migrateTranslate(){
    if (!validateAndStatusCheckForConvert(m_runSQLclCommand))
    {
      if (_continueMigration)
        migrateConvert();
    }
    String status = MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus();
    if (status != null)
    {
      if (_continueMigration && (status.equals("CONVERT_SUCCESS") ||  status.equals("GENERATE_CLEARED")))
      {
        PostgresqlTranslate postgresql_translate = new PostgresqlTranslate(m_runSQLclCommand);
        postgresql_translate.runTranslate();
      }
      else
      {
        String msg = MessageFormat.format(PostgresqlMessages.getString("PROJECT_STATUS"), status, HelpMessages.getString("MIG_HELP_CLEAN"));
        m_runSQLclCommand.writeOut(msg);
        _continueMigration=false;
        return;
      }
    }else
    {
      m_runSQLclCommand.writeOut("Current Status -> "+ MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus() + Strings.NEW_LINE_2);
    }    
  }
  
  /**
   * Unlike translate, this calls migrateConvert whenever convert is not recorded as done, without
   * testing the flag first; migrateConvert then decides from the flag itself. In a full run
   * (cmdAction ALL) with CONVERT_SUCCESS, translate runs before generate.
   */
  public void  migrateGenerate()
  {
    if (!validateAndStatusCheckForConvert(m_runSQLclCommand))
      migrateConvert();
    
    String status = MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus();
    // status is not re-read after translate, so the generate test below still sees
    // CONVERT_SUCCESS. For example, ALL with CONVERT_SUCCESS and the flag still true runs
    // translate and then generate.
    if(cmdAction == MigrateCmdExecutor.ACTION.ALL && status != null && status.equals("CONVERT_SUCCESS"))
    {
      migrateTranslate();
    }
    if (status != null)
    {
      // TRANSLATE_SUCCESS and GENERATE_CLEARED run generate even when the flag is false, while
      // CONVERT_SUCCESS needs the flag. A null status runs nothing and prints nothing.
      if ((_continueMigration && status.equals("CONVERT_SUCCESS")) ||  status.equals("TRANSLATE_SUCCESS")
          || status.equals("GENERATE_CLEARED"))
      {
        PostgresqlGenerate postgresql_generate = new PostgresqlGenerate(m_runSQLclCommand);
        postgresql_generate.runGenerate();
        PostgresqlConsoleOutput consoleOutput = PostgresqlConsoleOutput.getInstance(m_runSQLclCommand);
        consoleOutput.getGenerateConsoleOutput();
      }
      else
      {
        String msg = MessageFormat.format(PostgresqlMessages.getString("PROJECT_STATUS"), status, HelpMessages.getString("MIG_HELP_CLEAN"));
        m_runSQLclCommand.writeOut(msg);
        _continueMigration=false;
        return;
      }
    }
  }
  
  /**
   * Generate runs first when it is not recorded as successful, and deploy runs only on
   * GENERATE_SUCCESS with the flag true. Warning, failed and DEPLOY_SUCCESS statuses do nothing
   * further, but the deploy console output is still printed for any non-null status.
   */
  public void migrateDeploy(){
    if (!validateAndStatusCheckForGenerate(m_runSQLclCommand))
      migrateGenerate();
     String status = MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus();
    if (status != null)
    {
      if (_continueMigration && status.equals("GENERATE_SUCCESS"))
      {
        PostgresqlDeploy postgresql_deploy = new PostgresqlDeploy(m_runSQLclCommand);
        postgresql_deploy.runDeploy();
      }
      else if (status.equals("GENERATE_WARNING") ||
                status.equals("GENERATE_FAILED"))
      {
      }
      else if (status.equals("DEPLOY_SUCCESS"))
      {
      }
      PostgresqlConsoleOutput consoleOutput = PostgresqlConsoleOutput.getInstance(m_runSQLclCommand);
      consoleOutput.getDeployConsoleOutput();
    }
  }
  
  /**
   * Data load runs with no status or repository check, unlike the other stages.
   */
  public void migrateDataload(){
      PostgresqlDataLoad postgresql_dataload = new PostgresqlDataLoad(m_runSQLclCommand);
      postgresql_dataload.runDataLoad();
      PostgresqlConsoleOutput consoleOutput = PostgresqlConsoleOutput.getInstance(m_runSQLclCommand);
      consoleOutput.getDataloadConsoleOutput();
  }
  
  /**
   * A full run stops at once when data load already succeeded. Otherwise it chains back through
   * deploy when deploy is not recorded as successful, then loads data only on DEPLOY_SUCCESS.
   */
  public void migrateAll(){
    String status = MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus();
    if (status != null && status.equals("DATALOAD_SUCCESS"))
    {
      String msg = MessageFormat.format(PostgresqlMessages.getString("DATALOAD_SUCCESS"), status) + LS;
      m_runSQLclCommand.writeOut(msg);
      _continueMigration=false;
      return;
    }      
    if (!validateAndStatusCheckForDeploy(m_runSQLclCommand))
    {
      migrateDeploy();
      // Re-read because deploy, and the stages it chained to, may have moved the status; without
      // this the test below would use the value from before the chain.
      status = MigrationStatus.getInstance(m_runSQLclCommand.getConnection()).getCurrentMigrationStatus();
    }
    if (status != null)
    {
      if (status.equals("DEPLOY_SUCCESS"))
      {
        PostgresqlDataLoad postgresql_dataload = new PostgresqlDataLoad(m_runSQLclCommand);
        postgresql_dataload.runDataLoad();
      }
      else if (status.equals("DEPLOY_WARNING") ||
                status.equals("DEPLOY_FAILED"))
      {
      }
      else if (status.equals("DATALOAD_SUCCESS"))
      {
      }
    }
    // Printed for every outcome past the first check, including a null status or a failed deploy.
    PostgresqlConsoleOutput consoleOutput = PostgresqlConsoleOutput.getInstance(m_runSQLclCommand);
    consoleOutput.getDataloadConsoleOutput();
  }
  
  /**
   * Installs only when the repository check fails, that is, when no status is recorded or the flag
   * is already false. That check also leaves the flag false, which the capture methods reset
   * afterwards.
   */
  public void migrateInstall(){
    if (!validateAndStatusCheckForRepository(m_runSQLclCommand))
    {
      PostgresqlRepository postgresql_repos = new PostgresqlRepository(m_runSQLclCommand);
      postgresql_repos.installRepository();
      PostgresqlConsoleOutput consoleOutput = PostgresqlConsoleOutput.getInstance(m_runSQLclCommand);
      consoleOutput.getRepositoryConsoleOutput();
    }
  }
  
  public void migrateUninstall(){
    PostgresqlRepository postgresql_repos = new PostgresqlRepository(m_runSQLclCommand);
    postgresql_repos.uninstallRepository();
  }

  public void migrateClearRepos(){
    PostgresqlRepository postgresql_repos = new PostgresqlRepository(m_runSQLclCommand);
    postgresql_repos.clearRepository();
  }
  
  public void migrateClearConvert(){
    PostgresqlRepository postgresql_repos = new PostgresqlRepository(m_runSQLclCommand);
    postgresql_repos.clearConvertData();
  }
  
  public void migrateClearGenerate(){
    PostgresqlRepository postgresql_repos = new PostgresqlRepository(m_runSQLclCommand);
    postgresql_repos.clearGenerateData();
  }
  
  /**
   * Package-private; reached through migrateOnAction for EXTRACT.
   */
  void migrateExtract(){
	  try {
		// URL string of the code source this class was loaded from.
		String jarhome = this.getClass().getProtectionDomain().getCodeSource().getLocation().toString();
		// Turns the code-source URL into a path, decoding its escapes, e.g.
		// "file:/opt/my%20lib/x.jar" becomes "/opt/my lib/x.jar".
		jarhome = Paths.get(URI.create(jarhome)).toString();
	    // An IOException here is only printed, not rethrown, so the caller gets no failure signal.
	    MigrateUtils.extractFileFromJar(this.m_runSQLclCommand, jarhome);
	  } catch (IOException ex) {
	    m_runSQLclCommand.writeOut(LS + ex.getMessage() + LS);
	  }
  }
  
  /**
   * Uses srcConn, so the instance must come from the two-argument constructor.
   */
  void migratePreview(){
    PostgresqlPreview postgresql_preview = new PostgresqlPreview(m_runSQLclCommand, srcConn);
    postgresql_preview.runPreview();
  }
  
  public void migrateStatus(){
    PostgresqlStatus postgresql_status = new PostgresqlStatus(m_runSQLclCommand);
    postgresql_status.runStatus();
  }

  public void generateReports()
  {
    PostgresqlReports postgresql_report = new PostgresqlReports(m_runSQLclCommand);
    postgresql_report.generateAllReports();
  }

  /**
   * The action is stored before dispatch because migrateGenerate reads cmdAction. Install,
   * uninstall, clear, status and reports have no case here and are called directly; any other
   * action falls to default and does nothing.
   */
  public void migrateOnAction(MigrateCmdExecutor.ACTION action) {
    this.cmdAction = action;
    switch (action)
    {
    case CAPTURE:
      // "TRUE" selects offline capture; any other value selects online capture.
      String isoffline = MigrationRunnerContext.getCurrentMigrationContext().getMigrationContextMap().get("OFFLINE_CAPTURE");
      if (isoffline.equals("TRUE"))
       migrateOfflineCapture();
      else
        migrateCapture();
      break;
    case CONVERT:
      migrateConvert();
      break;
    case TRANSLATE:
      migrateTranslate();
      break;
    case GENERATE:
      migrateGenerate();
      break;
    case DEPLOY:
      migrateDeploy();
      break;
    case DATAMOVE:
      migrateDataload();
      break;
    case ALL:
      migrateAll();
      break;
    case EXTRACT:
      migrateExtract();
      break;
    case PREVIEW:
    	migratePreview();
    	break;
    default:
      break;
    }
  }
  
  /**
   * Returns true only when the flag is true and a status is recorded. Every other case clears the
   * flag, so later stage checks also fail until the flag is reset.
   */
  private boolean validateAndStatusCheckForRepository(RunSQLclCommand runSQLcl)
  {
    if (_continueMigration && migrationRepositoryExists(runSQLcl))
      return true;
    _continueMigration = false;
    return false;
  }
   
  /**
   * True on CAPTURE_SUCCESS or CONVERT_CLEARED. A capture warning or failure prints a message and
   * clears the flag. A null or other status returns false with the flag unchanged, letting the
   * caller re-run capture.
   */
  private boolean validateAndStatusCheckForCapture(RunSQLclCommand runSQLcl)
  {
    if (_continueMigration && migrationRepositoryExists(runSQLcl))
    {
      if (MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus() == null)
        return false;
      if(MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus().equals("CAPTURE_SUCCESS")
          || MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus().equals("CONVERT_CLEARED"))
        return true;
      else if (MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus().equals("CAPTURE_WARNING") || 
               MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus().equals("CAPTURE_FAILED"))
      {
        runSQLcl.writeOut(LS + "Postgresql Metadata Capture has failed, please check for errors in migration log file" + LS);
        _continueMigration=false;
      }
    }
    return false;
  }
  
  /**
   * True on CONVERT_SUCCESS, GENERATE_CLEARED or TRANSLATE_SUCCESS. A convert warning or failure
   * prints a message and clears the flag; anything else returns false.
   */
  private boolean validateAndStatusCheckForConvert(RunSQLclCommand runSQLcl)
  {
    if (_continueMigration && migrationRepositoryExists(runSQLcl))
    {
      if (MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus() == null)
        return false;
      if(MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus().equals("CONVERT_SUCCESS") ||
         MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus().equals("GENERATE_CLEARED") ||
    	 MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus().equals("TRANSLATE_SUCCESS"))
        return true;
      else if (MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus().equals("CONVERT_WARNING") || 
                MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus().equals("CONVERT_FAILED"))
      {
        runSQLcl.writeOut(LS + "Postgresql Metadata Convert has failed, please check for errors in migration log file" + LS);
        _continueMigration=false;
      }
    }
    return false;
  }
  
  /**
   * True only on GENERATE_SUCCESS; a warning or failure prints a message and clears the flag. The
   * repository test just before found the status non-null for these equals calls.
   */
  private boolean validateAndStatusCheckForGenerate(RunSQLclCommand runSQLcl)
  {
    if (_continueMigration && migrationRepositoryExists(runSQLcl))
    {
      if(MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus().equals("GENERATE_SUCCESS"))
        return true;
      else if (MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus().equals("GENERATE_WARNING") || 
               MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus().equals("GENERATE_FAILED"))
      {
        runSQLcl.writeOut(LS + "Postgresql Metadata Generate has failed, please check for errors in migration log file" + LS);
        _continueMigration=false;
        return false;
      }
    }
    return false;
  }
    
  /**
   * Same pattern for deploy: true only on DEPLOY_SUCCESS, and a warning or failure prints a
   * message and clears the flag.
   */
  private boolean validateAndStatusCheckForDeploy(RunSQLclCommand runSQLcl)
  {
    if (_continueMigration && migrationRepositoryExists(runSQLcl))
    {
      if(MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus().equals("DEPLOY_SUCCESS"))
        return true;
      else if (MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus().equals("DEPLOY_WARNING") || 
               MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus().equals("DEPLOY_FAILED"))
      {
        runSQLcl.writeOut(LS + "Postgresql Metadata Deploy has failed, please check for errors in migration log file" + LS);
        _continueMigration=false;
      }
    }
    return false;
  }
  
  /**
   * Treats any recorded status, an empty one included, as proof the repository exists; a null
   * status means it does not.
   */
  private boolean migrationRepositoryExists(RunSQLclCommand runSQLcl)
  {
    if (MigrationStatus.getInstance(runSQLcl.getConnection()).getCurrentMigrationStatus() == null)
      return false;
    return true;
  }

  public boolean isContinueMigration()
  {
    return _continueMigration;
  }

  
  /**
   * Lets a caller re-enable or stop the stage chain between calls.
   */
  public void setContinueMigration(boolean _continueMigration)
  {
    this._continueMigration = _continueMigration;
  }

  /**
   * Starts true for each instance; stage checks clear it on a blocking status. Each command class
   * shown builds its own instance, so the flag does not carry across commands.
   */
  private boolean _continueMigration=true;
    
}
