package unnamed;

/** How good the app's UTC is: the authority it comes from, its panel level and its confidence. */
public final class TimeQuality {
    public final String authority;
    public final int level;
    public final String confidence;

    public TimeQuality(String authority, int level, String confidence) {
        this.authority = authority;
        this.level = level;
        this.confidence = confidence;
    }
}
