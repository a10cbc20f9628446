package unnamed;

/**
 * Whether receive audio is clipping, with the streaks of clipped and clean final windows that
 * switch it on and off. Guarded by its own monitor.
 */
public final class ClippingDetector {
    public boolean clipping;
    public int clipStreak;
    public int clearStreak;
}
