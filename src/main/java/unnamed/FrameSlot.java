package unnamed;

import android.widget.FrameLayout;

/**
 * Immutable holder pairing a FrameLayout or a QrzRecord with a flag and an integer. The two
 * constructors take the same values in a different parameter order and store them in the same
 * fields.
 */
public final class FrameSlot {
    public final Object view;
    public final boolean visible;
    public final int index;

    public FrameSlot(FrameLayout parent, boolean animate, int durationMs) {
        this.view = parent;
        this.visible = animate;
        this.index = durationMs;
    }

    public FrameSlot(QrzRecord record, int durationMs, boolean animate) {
        this.view = record;
        this.index = durationMs;
        this.visible = animate;
    }
}
