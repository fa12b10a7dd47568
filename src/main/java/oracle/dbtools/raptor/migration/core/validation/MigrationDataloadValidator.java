package oracle.dbtools.raptor.migration.core.validation;

/**
 * The checks of the dataload step that all source databases share.
 */
public abstract class MigrationDataloadValidator {
}
