package unnamed;

/**
 * A tracker of time fixes, kept on MainViewHolder as fixTracker and secondaryFixTracker. No code
 * reads a member of it yet; the class gives those fields their type.
 */
public final class TimeFixTracker {
}
