/*
 * Empty subclass; all data load validation comes unchanged from MigrationDataloadValidator.
 */
package oracle.dbtools.raptor.migration.postgresql.validation;

import oracle.dbtools.raptor.migration.core.validation.MigrationDataloadValidator;

public class PostgresqlDataloadValidator extends MigrationDataloadValidator {

}
