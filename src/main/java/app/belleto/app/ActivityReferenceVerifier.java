package app.belleto.app;

/** Fetches a reference from the public POTA or SOTA endpoint and refreshes the cache on success. */
final class ActivityReferenceVerifier {
    private final ActivityReferenceCache cache;

    ActivityReferenceVerifier(ActivityReferenceCache cache) {
        this.cache = cache;
    }

    ActivityReferenceLookupClient.Result verify(ActivityKind kind, String reference)
            throws Exception {
        ActivityReferenceLookupClient.Result result = new ActivityReferenceLookupClient()
                .lookup(kind, reference);
        // Only found results are cached, so not-found answers and failures are queried again next
        // time.
        if (cache != null && result != null && result.found) cache.put(kind, result);
        return result;
    }

    /**
     * Returns null when there is no cache or no entry.
     */
    ActivityReferenceLookupClient.Result cached(ActivityKind kind, String reference) {
        return cache == null ? null : cache.get(kind, reference);
    }
}
