package unnamed;

import android.view.View;

/**
 * Runs a task once, at the first layout that gives the view a size, then stops listening. Used
 * where work needs the view's measured width and height (the map fitting its locations).
 */
public final class RunOnLayout implements View.OnLayoutChangeListener {
    public final Runnable task;

    public RunOnLayout(Runnable task) {
        this.task = task;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left <= 0 || bottom - top <= 0) {
            return;
        }
        // Removed before the task runs, so a relayout the task causes cannot run it again.
        view.removeOnLayoutChangeListener(this);
        task.run();
    }
}
