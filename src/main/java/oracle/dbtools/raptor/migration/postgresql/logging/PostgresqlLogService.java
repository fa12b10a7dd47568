package oracle.dbtools.raptor.migration.postgresql.logging;

import oracle.dbtools.raptor.migration.core.logging.MigrationLogService;

/**
 * PostgresqlLogService Class
 *
 */
public class PostgresqlLogService extends MigrationLogService {


}
