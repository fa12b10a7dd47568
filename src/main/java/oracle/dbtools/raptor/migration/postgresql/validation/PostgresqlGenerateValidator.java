/*
 * Empty subclass; all generate validation comes unchanged from MigrationGenerateValidator.
 */
package oracle.dbtools.raptor.migration.postgresql.validation;

import oracle.dbtools.raptor.migration.core.validation.MigrationGenerateValidator;

public class PostgresqlGenerateValidator extends MigrationGenerateValidator {

}
