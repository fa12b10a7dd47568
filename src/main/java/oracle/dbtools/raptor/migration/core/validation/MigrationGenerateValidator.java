package oracle.dbtools.raptor.migration.core.validation;

/**
 * The checks of the generate step that all source databases share.
 */
public abstract class MigrationGenerateValidator {
}
