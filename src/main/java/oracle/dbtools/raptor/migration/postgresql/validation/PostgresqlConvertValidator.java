/*
 * Empty subclass; all convert validation comes unchanged from MigrationConvertValidator.
 */
package oracle.dbtools.raptor.migration.postgresql.validation;

import oracle.dbtools.raptor.migration.core.validation.MigrationConvertValidator;

public class PostgresqlConvertValidator extends MigrationConvertValidator {

}
