/*
 * Immutable measurement of a link: total and hit counts, a hit rate derived from them, distance,
 * scale and a forced flag, with one test of usability.
 */
package unnamed;

public final class LinkQuality {
    public final int total;
    public final int hits;
    public final double hitRate;
    public final double distance;
    public final double scale;
    public final boolean forced;

    public LinkQuality(final int total, final int hits, final double distance,
            final double scale, final boolean forced) {
        this.total = total;
        this.hits = hits;
        // Dividing by at least 1 keeps a zero total from giving NaN: 3 hits of 0 total yields 3.0.
        hitRate = hits / (double) Math.max(1, total);
        this.distance = distance;
        this.scale = scale;
        this.forced = forced;
    }

    public final boolean isUsable() {
        // Any one test passes: 2 hits of 5 is 0.4, not above the bound, so such a link also needs
        // forced or a distance of 14.0 or more.
        return forced || hitRate > 0.4 || distance >= 14.0;
    }
}
