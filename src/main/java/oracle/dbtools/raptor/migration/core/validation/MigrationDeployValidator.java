package oracle.dbtools.raptor.migration.core.validation;

/**
 * The checks of the deploy step that all source databases share.
 */
public abstract class MigrationDeployValidator {
}
