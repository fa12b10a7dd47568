package oracle.dbtools.raptor.migration.core;

/**
 * One migrate command, ready to run.
 */
public interface MigrateCmdExecutor {
    enum ACTION { CAPTURE, CONVERT, TRANSLATE, GENERATE, DEPLOY, DATAMOVE, ALL, EXTRACT, PREVIEW }

    void execute();
}
