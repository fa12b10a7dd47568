/*
 * Empty subclass; all deploy validation comes unchanged from MigrationDeployValidator.
 */
package oracle.dbtools.raptor.migration.postgresql.validation;

import oracle.dbtools.raptor.migration.core.validation.MigrationDeployValidator;

public class PostgresqlDeployValidator extends MigrationDeployValidator {

}
