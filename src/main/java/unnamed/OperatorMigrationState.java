package unnamed;

/**
 * Marks a one-time data migration as done, with the fingerprint of the source it read.
 */
public final class OperatorMigrationState {
    public final String id;
    public final String sourceSignature;

    public OperatorMigrationState(String id, String sourceSignature) {
        this.id = id;
        this.sourceSignature = sourceSignature;
    }
}
