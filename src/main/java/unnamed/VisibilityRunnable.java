/*
 * Runnable for a swipeable QSO row. Modes 0 and 1 both make the delete label INVISIBLE, which
 * keeps its layout space, and any other mode calls updateDescription on the row.
 */
package unnamed;

import android.view.View;

/** Hides a row's delete label or refreshes the row, depending on its kind. */
public final class VisibilityRunnable implements Runnable {
    public final int mode;
    public final SwipeQsoRow target;

    public VisibilityRunnable(final SwipeQsoRow target, final int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override public void run() {
        switch (mode) {
            case 0:
                target.deleteLabel.setVisibility(View.INVISIBLE);
                break;
            case 1:
                target.deleteLabel.setVisibility(View.INVISIBLE);
                break;
            default:
                target.updateDescription();
                break;
        }
    }
}
