package unnamed;

/**
 * The award window's display options as read at one moment: showAll lists every station, not only
 * those that count for an award.
 */
public final class AwardOptions {
    public final boolean showAll;

    public AwardOptions(boolean showAll) {
        this.showAll = showAll;
    }
}
