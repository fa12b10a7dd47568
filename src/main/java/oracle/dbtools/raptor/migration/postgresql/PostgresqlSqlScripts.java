/*
 * Holds the SQL, PL/SQL and SQLcl command text used by the PostgreSQL migration. It has ordered
 * lists for installing and dropping the repository, load commands for staged capture files, and
 * templates for the capture, convert, translate, generate, deploy and status calls. Templates
 * carry $name$ or <name> placeholders that callers fill with String.replace before running, as
 * PostgresqlTranslate does. Each list is run in the order its entries are added.
 */
package oracle.dbtools.raptor.migration.postgresql;

import java.util.ArrayList;

import oracle.dbtools.raptor.migration.core.utils.Strings;

public final class PostgresqlSqlScripts {
    /**
     * Built with double-brace initialization, which makes an anonymous ArrayList subclass. The
     * list is still mutable even though the field is final. Entry 1 must stay a PL/SQL block,
     * because PostgresqlRepository sends index 1 as text and loads every other index as a
     * classpath resource.
     */
    public static final ArrayList<String> createCoreRepos = new ArrayList<String>() {{
        add("oracle/dbtools/raptor/migration/core/repository/MIGRATION_REPOSITORY.pls");
        // Calls the package compiled from entry 0, so it must stay after that entry.
        add("BEGIN" + Strings.NEW_LINE + "MIGRATION_REPOSITORY.createAllRepositoryTables();" + Strings.NEW_LINE + "END;" + Strings.NEW_LINE);
        add("oracle/dbtools/raptor/migration/core/repository/MIGRATION_UTILITIES.pls");
        add("oracle/dbtools/raptor/migration/core/repository/MIGRATION_REPOSITORY_QUERY.pls");
        add("oracle/dbtools/raptor/migration/core/repository/MIGRATION_SESSIONSTATE.pls");
        add("oracle/dbtools/raptor/migration/core/convert/MIGRATION_CONVERT.pls");
        add("oracle/dbtools/raptor/migration/core/generate/MIGRATION_GENERATOR.pls");
    }};
    public static final ArrayList<String> createPostgresObjects = new ArrayList<String>() {{
        add("oracle/dbtools/raptor/migration/postgresql/POSTGRESQL_STAGE_TABLES.pls");
    	// Follows the same index-1 rule: it runs the stage-table creator from the package loaded
    	// at index 0.
    	add("BEGIN" + Strings.NEW_LINE + "POSTGRESQL_STAGE_TABLES.createPostgresCaptureStageTables();" + Strings.NEW_LINE + "END;" + Strings.NEW_LINE);
        add("oracle/dbtools/raptor/migration/postgresql/capture/POSTGRESQL_CAPTURE.pls");
        add("oracle/dbtools/raptor/migration/postgresql/generate/POSTGRESQL_GENERATOR.pls");
        add("oracle/dbtools/raptor/migration/postgresql/deploy/POSTGRESQL_DEPLOY.pls");
        add("oracle/dbtools/raptor/migration/postgresql/report/POSTGRESQL_REPORTS.pls");
        add("oracle/dbtools/raptor/migration/postgresql/translate/POSTGRESQL_TRANSLATE_VIEWS.pls");
        add("oracle/dbtools/raptor/migration/postgresql/translate/POSTGRESQL_TRANSLATE_FUNCTIONS.pls");
        add("oracle/dbtools/raptor/migration/postgresql/translate/POSTGRESQL_TRANSLATE.pls");
    }};
    /**
     * uninstallRepository sends these one at a time as plain statements. The three PL/SQL blocks
     * call MIGRATION_REPOSITORY and POSTGRESQL_STAGE_TABLES, so they must stay ahead of the DROP
     * PACKAGE lines for those packages.
     */
    public static final ArrayList<String> dropRepos = new ArrayList<String>() {{
        add("SET FEEDBACK OFF");
        add("DROP TYPE DATA_SCRIPT");
        add("DROP TYPE VARCHARARRAY");
        add("DROP TYPE NUMBERARRAY");
        add("DROP TYPE GENERATEOBJECTARRAY");
        add("DROP TYPE BRIDGECOMMANDSARRAY");
        add("BEGIN" + Strings.NEW_LINE + "POSTGRESQL_STAGE_TABLES.dropPostgresCaptureStageTables();" + Strings.NEW_LINE + "END;" + Strings.NEW_LINE);
        add("BEGIN" + Strings.NEW_LINE + "POSTGRESQL_STAGE_TABLES.dropPostgresCaptureStageExternalTables();" + Strings.NEW_LINE + "END;" + Strings.NEW_LINE);
        add("BEGIN" + Strings.NEW_LINE + "MIGRATION_REPOSITORY.dropAllRepositoryTables();" + Strings.NEW_LINE + "END;" + Strings.NEW_LINE);
        add("DROP PACKAGE POSTGRESQL_CAPTURE");
        add("DROP PACKAGE POSTGRESQL_GENERATOR");
        add("DROP PACKAGE POSTGRESQL_DEPLOY");
        add("DROP PACKAGE POSTGRESQL_STAGE_TABLES");
        add("DROP PACKAGE POSTGRESQL_TRANSLATE");
        add("DROP PACKAGE POSTGRESQL_TRANSLATE_FUNCTIONS");
        add("DROP PACKAGE POSTGRESQL_TRANSLATE_VIEWS");
        add("DROP PACKAGE POSTGRESQL_REPORTS");
        add("DROP PACKAGE MIGRATION_UTILITIES");
        add("DROP PACKAGE MIGRATION_CONVERT");
        add("DROP PACKAGE MIGRATION_GENERATOR");
        add("DROP PACKAGE MIGRATION_SESSIONSTATE");
        add("DROP PACKAGE MIGRATION_REPOSITORY_QUERY");
        add("DROP PACKAGE MIGRATION_REPOSITORY");
    }};
    /**
     * Each entry pairs a staging table with the file to load into it; for example, PGTables.txt is
     * loaded into STAGE_PGSQL_TABLES_STG.
     */
    public static final ArrayList<String> offlineCapture = new ArrayList<String>() {{
        add("load STAGE_PGSQL_SCHEMAS_STG PGSchemas.txt");
        add("load STAGE_PGSQL_TABLES_STG PGTables.txt");
        add("load STAGE_PGSQL_CHECK_CONSTRAINTS_STG PGCheckConstraints.txt");
        add("load STAGE_PGSQL_PK_CONSTRAINTS_STG PGPKConstraints.txt");
        add("load STAGE_PGSQL_FK_CONSTRAINTS_STG PGFKConstraints.txt");
        add("load STAGE_PGSQL_INDEXES_STG PGIndexes.txt");
        add("load STAGE_PGSQL_SEQUENCES_STG PGSequences.txt");
        add("load STAGE_PGSQL_FUNCTIONS_STG PGFunctions.txt");
        add("load STAGE_PGSQL_TRIGGERS_STG PGTriggers.txt");
        add("load STAGE_PGSQL_VIEWS_STG PGViews.txt");
        add("load STAGE_PGSQL_DATATYPEMAPS_STG PGDatatypemaps.txt");
    }};

    /**
     * Unlike the constants further down, these templates are not final, so they can be reassigned
     * at run time.
     */
    public static String EXECUTE_TRUNCATE_STAGE_TABLES = "EXECUTE POSTGRESQL_STAGE_TABLES.truncatePostgresCaptureStageTables";
    public static String EXECUTE_TRUNCATE_REPOSITORY_TABLES = "EXECUTE MIGRATION_REPOSITORY.truncateAllRepositoryTables";
    public static String EXECUTE_DELETE_CONVERTED_GENERATED_METADATA = "EXECUTE MIGRATION_REPOSITORY.deleteConvertandGenerateData";
    public static String EXECUTE_DELETE_GENERATED_METADATA = "EXECUTE MIGRATION_REPOSITORY.deleteGenerateData";
    /**
     * An anonymous block is used because CAPTURE is a function, and its varchar2 result has to be
     * assigned to something. Callers replace $projectName$ and $projectDescription$ before
     * running.
     */
    public static String EXECUTE_CAPTURE =  "DECLARE\n" +
            "  result varchar2(100);\n" +
            "BEGIN\n" +
            "  result := POSTGRESQL_CAPTURE.CAPTURE($projectName$,$projectDescription$);\n" +
            "END;";
    /**
     * $captureVersion$ is a number and is substituted as a bare literal, while the name
     * placeholders take quoted text.
     */
    public static String EXECUTE_CONVERT = "EXECUTE MIGRATION_CONVERT.CONVERT($projectName$,$sourceDatabase$,$captureVersion$)";
    public static String EXECUTE_TRANSLATE = "EXECUTE POSTGRESQL_TRANSLATE.TRANSLATE($projectName$,$sourceDatabase$,$captureVersion$)";
    public static String EXECUTE_GENERATOR = "EXECUTE POSTGRESQL_GENERATOR.GeneratePostgreSQL($projectName$,$sourceDatabase$,$convertedVersion$,$schemaPassword$)";
    public static String EXTERNAL_TABLE_CAPTURE= "EXECUTE POSTGRESQL_CAPTURE.capturePostgresqlMetadataExternalTables($oracleDirectory$, $record_delimiter$, $fieldDelimiter$)";

    public static final String SERVEROUTPUT_ON = "SET SERVEROUTPUT ON";
    public static final String SERVEROUTPUT_OFF = "SET SERVEROUTPUT OFF";
    public static final String FEEDBACK_ON = "SET FEEDBACK ON";
    public static final String FEEDBACK_OFF = "SET FEEDBACK OFF";
    /**
     * <username> uses the angle-bracket placeholder form, not the $name$ form of the templates
     * above.
     */
    public static final String m_alterSessionToUser = "ALTER SESSION SET CURRENT_SCHEMA=<username>";
    public static final String m_currentUser = "select user from dual ";
    public static final String dropUserSQLScript = "DROP USER CASCADE";

    /**
     * Uses JDBC call-escape syntax. The ? receives the function's return value, so these strings
     * need a CallableStatement with that parameter registered as an out parameter.
     */
    public static final String GENERATED_DDL_SCRIPTS = "{call ? := POSTGRESQL_DEPLOY.get_all_schema_objects}";
    public static final String GENERATED_DATALOAD_SCRIPTS = "{call ? := POSTGRESQL_DEPLOY.get_all_bridge_dataload}";
    public static final String GENERATED_DATA_UNLOAD_SCRIPTS = "{call ? := POSTGRESQL_DEPLOY.get_all_unload_data_scripts}";
    public static final String GENERATED_EXTERNAL_TABLE_SCRIPTS = "{call ? := POSTGRESQL_DEPLOY.get_all_external_tables_scripts}";

    /**
     * Produces one SQLcl LOAD line per converted table, with both target and file named
     * schema.table. For example, table EMP in schema HR yields LOAD HR.EMP HR.EMP.txt. The join
     * keeps each table matched to the schema of the same type, project and connection.
     */
    public static final String OFFLINE_DATALOAD_SQLSCRIPT = "SELECT 'LOAD ' || sch.oracle_name ||'.'||tab.oracle_name || ' '|| sch.oracle_name ||'.'||tab.oracle_name ||'.txt'\n" +
            "FROM md_tables tab,  md_schemas sch \n" +
            "WHERE tab.type = 'CONVERTED'\n" +
            "AND sch.type = tab.type\n" +
            "AND tab.schema_name = sch.schema_name\n" +
            "AND tab.project_id = sch.project_id\n" +
            "AND tab.connection_id = sch.connection_id ";

    /**
     * <directory_name> is replaced by the caller; Oracle's CREATE DIRECTORY expects a quoted path
     * literal at that position.
     */
    public static final String CREATE_REPLACE_DIRECTORY = "create or replace directory POSTGRESQL_DATALOAD as <directory_name>";
    public static final String DROP_DIRECTORY = "DROP directory POSTGRESQL_DATALOAD";


    /**
     * Only the capture and dataload status calls take $CaptureType$; the other four take a status
     * and a message only.
     */
    public static final String SET_CAPTURE_STATUS = "EXECUTE POSTGRESQL_REPORTS.SetMigrationCaptureStatus($CaptureType$, $Status$, $Message$)";
    public static final String SET_CONVERT_STATUS = "EXECUTE POSTGRESQL_REPORTS.SetMigrationConvertStatus($Status$, $Message$)";
    public static final String SET_TRANSLATE_STATUS = "EXECUTE POSTGRESQL_REPORTS.SetMigrationTranslateStatus($Status$, $Message$)";
    public static final String SET_GENERATE_STATUS = "EXECUTE POSTGRESQL_REPORTS.SetMigrationGenerateStatus($Status$, $Message$)";
    public static final String SET_DEPLOY_STATUS = "EXECUTE POSTGRESQL_REPORTS.SetMigrationDeployStatus($Status$, $Message$)";
    public static final String SET_DATALOAD_STATUS = "EXECUTE POSTGRESQL_REPORTS.SetMigrationDataloadStatus($CaptureType$, $Status$, $Message$)";
}
