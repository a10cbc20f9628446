package unnamed;

/** Where a candidate came from. */
public enum QsoOrigin {
    /**
     * Declaration order fixes ordinal() and compareTo, so new constants go at the end.
     */
    NEARBY_CACHE,
    CACHE_SEARCH,
    ONLINE_VERIFICATION,
    MANUAL,
    IMPORT,
    LEGACY_COMPATIBILITY
}
