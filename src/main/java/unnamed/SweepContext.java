/*
 * Immutable holder that keeps a SpotMessage, a GeoPoint and a MatchConfidence together under the
 * fields radio, settings and repository.
 */
package unnamed;

public final class SweepContext {
    public final SpotMessage radio;
    public final GeoPoint settings;
    public final MatchConfidence repository;

    public SweepContext(final SpotMessage radio,
                        final GeoPoint settings,
                        final MatchConfidence repository) {
        this.radio = radio;
        this.settings = settings;
        this.repository = repository;
    }
}
