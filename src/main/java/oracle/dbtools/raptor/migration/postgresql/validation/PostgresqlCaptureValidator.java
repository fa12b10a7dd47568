/*
 * Empty subclass; all capture validation comes unchanged from MigrationCaptureValidator.
 */
package oracle.dbtools.raptor.migration.postgresql.validation;

import oracle.dbtools.raptor.migration.core.validation.MigrationCaptureValidator;

public class PostgresqlCaptureValidator extends MigrationCaptureValidator {

}
