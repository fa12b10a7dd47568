/*
 * Holds the fixed names shared by the PostgreSQL migration code. These are the project and source
 * database names written into the capture and convert scripts, placeholder tokens replaced in
 * commands and scripts, output file and directory names, and the delimiter setting keys. Several
 * fields are not final, so their values can change at run time; captureVersion, for one, is
 * inserted into the convert script.
 */
package oracle.dbtools.raptor.migration.postgresql;

/**
 * Class that contains constants used during PostgreSQL migration.
 *
 */
public final class PostgresqlConstants {

    /**
     * Written, after addSingleQuotes, as the project name in both the capture and convert scripts.
     * The description is built from it, giving Description for POSTGRESQL_PROJECT.
     */
    public static final String projectName = "POSTGRESQL_PROJECT";
    public static final String projectDescription = "Description for " + projectName;

    /**
     * Passed to the convert script as the source database, after addSingleQuotes.
     */
    public static final String sourceDatabase = "POSTGRESQL";

    /**
     * Not final. Its current value, 1 unless changed, is written unquoted into the convert script
     * as the capture version.
     */
    public static int captureVersion = 1;
    public static int convertVersion = 1;

    public static String migrationRepoLogFileName = "PostgresqlRepository.log";

    /**
     * The password of the users that generate creates for the converted schemas: the setting
     * MIGRATION_SCHEMA_PASSWORD in the environment, "oracle" without it.
     */
    public static final String schemaPassword = System.getenv().getOrDefault("MIGRATION_SCHEMA_PASSWORD", "oracle");

    /**
     * runCapture replaces only the first occurrence of this token in each bridge command, with the
     * double-quoted connection string. The schema token is replaced at every occurrence, by a list
     * such as 'public','sales'.
     */
    public static final String postgresqlJdbcConnection = "<POSTGRESQL_JDBC_CONNECTION>";
    public static final String postgresqlSchemaArray = "<SCHEMA_ARRAY>";

    /**
     * Prefixed with &&, the SQLcl substitution-variable form.
     */
    public static final String ext_datafile_dir = "&&EXTERNAL_DATA_FILE_DIR";
    public static final String ext_logfile_dir = "&&EXTERNAL_LOG_FILE_DIR";
    public static final String ext_delimiter = "&&EXTERNAL_DELIMITERS";
    public static final String ext_field_terminator = "&&EXTERNAL_FIELD_TERMINATOR";

    public static final String ddl_directory = "ddl";
    public static final String data_directory = "data";

    public static final String readmeTxtFileName = "readme.txt";
    public static final String ddlFileName = "oracle_ddl.sql";

    public static final String externalTableFileName = "oracle_external_table.sql";
    public static final String postgresqlDataLoadFileName = "postgresql_dataload.sql";
    public static final String postgresqlDataUnLoadFileName = "postgresql_dataunload.sh";
    public static final String postgresqlDataLoadSchedulerFileName = "postgresql_scheduler.sql";
    public static final String migrationReportFileName = "postgresql_migration_report";
    /**
     * Not final and not set here, so it stays null until other code assigns it.
     */
    public static String timeStampedScriptDirectory;

    /**
     * Same text as the context-map keys the capture code reads for its delimiters.
     */
    public static final String FIELD_DELIMITER = "FIELD_DELIMITER";

    public static final String RECORD_DELIMITER = "RECORD_DELIMITER";

    public static final String NULL_DELIMITER = "NULL_DELIMITER";

    public static final String DIRECTORY = "DIRECTORY";

    public static final String DATALOAD_DIRECTORY = "<DATALOAD_DIRECTORY>";
    public static final String EXT_RECORD_DELIMITER = "<RECORD_DELIMITER>";
    public static final String EXT_FIELD_DELIMITER = "<FIELD_DELIMITER>";
    /**
     * Shell prologue for the unload script. Arguments 1 to 6 are the user, password, host,
     * database, port and output directory, and the date and timestamp formats are exported. A
     * here-document then feeds the following lines to psql until DATA_UNLOAD_FOOTER closes it.
     */
    public static final String DATA_UNLOAD_HEADER =
            "DATE_FORMAT=\"'YYYY-MM-DD'\"\n"
                    + "TIMESTAMP_FORMAT=\"'YYYY-MM-DD HH24:MI:SS.US'\"\n"
                    + "export DATE_FORMAT\n"
                    + "export TIMESTAMP_FORMAT\n"
                    + "output_data_dir=$6\n"
                    + "export PGPUSER=$1\n"
                    + "export PGPASSWORD=$2\n"
                    + "export PGHOST=$3\n"
                    + "export PGDATABASE=$4\n"
                    + "export PORT=$5\n"
                    + "psql -U $1 -h $3 -d $4 -p $5 << EOF";
    public static final String DATA_UNLOAD_FOOTER = "EOF";
    /**
     * Refers to the shell variable set from the sixth argument in DATA_UNLOAD_HEADER. The
     * here-document delimiter is unquoted, so the shell expands it there.
     */
    public static final String OUTPUT_DATA_DIRECTORY = "$output_data_dir";
    public static final String ORACLE_DIRECTORY_NAME = "POSTGRESQL_DATALOAD";
}
