package oracle.dbtools.raptor.migration.core.validation;

/**
 * The checks of the convert step that all source databases share.
 */
public abstract class MigrationConvertValidator {
}
