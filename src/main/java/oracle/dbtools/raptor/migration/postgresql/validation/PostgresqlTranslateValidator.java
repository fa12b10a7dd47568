/*
 * Empty subclass; all translate validation comes unchanged from MigrationTranslateValidator.
 */
package oracle.dbtools.raptor.migration.postgresql.validation;

import oracle.dbtools.raptor.migration.core.validation.MigrationTranslateValidator;

public class PostgresqlTranslateValidator extends MigrationTranslateValidator {

}
