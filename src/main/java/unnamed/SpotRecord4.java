/*
 * Immutable spot entry that normalizes its inputs when built: text fields are trimmed, with null
 * turned into empty, the grid goes through normalizeUpper, and the three times are clamped at
 * zero.
 */
package unnamed;

public final class SpotRecord4 {
    public final String callsign;
    public final String grid;
    public final String comment;
    public final String country;
    public final String state;
    public final boolean isHot;
    public final boolean isNew;
    public final long firstSeen;
    public final long lastSeen;
    public final long expiry;

    public SpotRecord4(
       String callsign,
       String grid,
       String comment,
       String country,
       String state,
       boolean isHot,
       boolean isNew,
       long firstSeen,
       long lastSeen,
       long expiry
    ) {
        super();
        this.callsign = callsign == null ? "" : callsign.trim();
        this.grid = BelletoUtils.normalizeUpper(grid);
        this.comment = comment == null ? "" : comment.trim();
        this.country = country == null ? "" : country.trim();
        this.state = state == null ? "" : state.trim();
        this.isHot = isHot;
        this.isNew = isNew;
        // Negative times become 0, e.g. -5 gives 0; no order among firstSeen, lastSeen and expiry
        // is enforced.
        this.firstSeen = Math.max(0L, firstSeen);
        this.lastSeen = Math.max(0L, lastSeen);
        this.expiry = Math.max(0L, expiry);
    }
}
