package oracle.dbtools.raptor.migration.core.validation;

/**
 * The checks of the capture step that all source databases share.
 */
public abstract class MigrationCaptureValidator {
}
