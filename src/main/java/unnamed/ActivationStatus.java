package unnamed;

/** Verification and freshness state of an activation spot. */
public enum ActivationStatus {
    VERIFIED_ACTIVE,
    VERIFIED_INACTIVE,
    STALE,
    UNVERIFIED
}
