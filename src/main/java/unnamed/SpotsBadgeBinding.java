package unnamed;

/**
 * Ties the spots badge of the main screen to the panel binding it refreshes through.
 */
public final class SpotsBadgeBinding {
    public final ActivityBinding panel;

    public SpotsBadgeBinding(ActivityBinding panel) {
        this.panel = panel;
    }
}
