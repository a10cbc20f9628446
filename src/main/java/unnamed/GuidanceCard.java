package unnamed;

/**
 * The operating guidance shown on the card: a title, a detail line, which stop action its button
 * offers, and its tone (1 normal, 2 attention, 3 warning).
 */
public final class GuidanceCard {
    public final String title;
    public final String detail;
    public final StopMode stop;
    public final int tone;

    public GuidanceCard(String title, String detail, StopMode stop, int tone) {
        this.title = title;
        this.detail = detail;
        this.stop = stop;
        this.tone = tone;
    }
}
