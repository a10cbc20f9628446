/*
 * Wraps one SeekBar, stretched to full width, in a frame that runs onCancel whenever a touch
 * gesture arrives cancelled. The event is still passed on, so the bar also receives the cancel.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

public final class TouchCancelFrame extends FrameLayout {
    public final TaskRunnable5 onCancel;

    public TouchCancelFrame(Context context, SeekBar bar, TaskRunnable5 onCancel) {
        super(context);
        this.onCancel = onCancel;
        this.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // 3 is ACTION_CANCEL
        if (event.getActionMasked() == 3) {
            // Runs before normal dispatch, so the callback sees the cancel before the bar does.
            this.onCancel.run();
        }

        return super.dispatchTouchEvent(event);
    }
}
