package unnamed;

/**
 * The overlay's switch state as the map shows it: enabled follows the last save that went through.
 */
public final class OverlayState {
    public volatile boolean enabled;
}
