package oracle.dbtools.raptor.migration.core.validation;

/**
 * The checks of the translate step that all source databases share.
 */
public abstract class MigrationTranslateValidator {
}
