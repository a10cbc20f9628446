package unnamed;

/**
 * Backoff policy of a work request: how the delay before a retry grows with the attempt count.
 * The declaration order is the stored code (0 exponential, 1 linear).
 */
public enum PolicyHolder {
    EXPONENTIAL,
    LINEAR
}
