/*
 * Holds a candidate's activation source, relation scope, location kind and delay, mapping a null
 * scope to NEARBY_ONLY, a null kind to SPATIAL_CANDIDATE and a negative delay to 0;
 * isActiveVerified needs a non-default scope and kind and a VERIFIED_ACTIVE source.
 */
package unnamed;

public final class ScoredCandidate {
    public final ActivationReference source;
    public final RelationType scope;
    public final LocationConfidence kind;
    public final long delayMs;

    public ScoredCandidate(ActivationReference source, RelationType scope, LocationConfidence kind, long delayMs) {
        this.source = source;
        this.scope = (scope == null) ? RelationType.NEARBY_ONLY : scope;
        this.kind = (kind == null) ? LocationConfidence.SPATIAL_CANDIDATE : kind;
        this.delayMs = Math.max(0L, delayMs);
    }

    public final boolean isActiveVerified() {
        return (this.scope != RelationType.NEARBY_ONLY) && (this.kind != LocationConfidence.SPATIAL_CANDIDATE)
                && (this.source.verification == ActivationStatus.VERIFIED_ACTIVE);
    }
}
