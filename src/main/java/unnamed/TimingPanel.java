package unnamed;

/**
 * The operating screen's timing panel, kept on MainViewHolder.timingPanel. No code reads a member
 * of it yet; the class gives the field its type.
 */
public final class TimingPanel {
}
