package unnamed;

/**
 * One finished one-time migration of the local cache database, keyed by its id (for example
 * "callsign-hash-v1"), with the fingerprint of the source it was copied from, so that a changed
 * source can be told apart from one already copied.
 */
public final class LocalCacheMigrationState {
    public final String id;
    public final String sourceFingerprint;

    public LocalCacheMigrationState(String id, String sourceFingerprint) {
        this.id = id;
        this.sourceFingerprint = sourceFingerprint;
    }
}
