package unnamed;

/**
 * The one spot kept for a receiving station when takeoff angles are estimated: the spot, where
 * the receiver is (its reported location, else its grid's) and how sure the match to our
 * transmit slot is.
 */
public final class ReceiverPoint {
    public final SpotMessage spot;
    public final GeoPoint location;
    public final MatchConfidence confidence;

    public ReceiverPoint(SpotMessage spot, GeoPoint location, MatchConfidence confidence) {
        this.spot = spot;
        this.location = location;
        this.confidence = confidence;
    }
}
