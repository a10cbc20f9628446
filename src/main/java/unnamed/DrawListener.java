package unnamed;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import java.util.concurrent.Executor;

/**
 * Runs the "fully drawn" report on the next frame the activity draws. The draw listener is
 * installed once the content view exists and removes itself (through run) after the report has
 * run, or after a 10 s watch without any report.
 */
public final class DrawListener implements Executor, ViewTreeObserver.OnDrawListener, Runnable {
    public final Activity owner;
    public final long endWatchTimeMillis = SystemClock.uptimeMillis() + 10000L;
    public Runnable pending;
    public boolean onDrawScheduled;

    public DrawListener(Activity owner) {
        this.owner = owner;
    }

    /** Called once the content view is set: starts watching its draws. */
    public final void viewCreated(View view) {
        if (!onDrawScheduled) {
            onDrawScheduled = true;
            view.getViewTreeObserver().addOnDrawListener(this);
        }
    }

    @Override
    public final void execute(Runnable runnable) {
        pending = runnable;
        View decorView = owner.getWindow().getDecorView();
        if (onDrawScheduled) {
            // A draw is needed for onDraw to run the report.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                decorView.invalidate();
            } else {
                decorView.postInvalidate();
            }
        } else {
            decorView.postOnAnimation(() -> {
                Runnable task = pending;
                if (task != null) {
                    task.run();
                    pending = null;
                }
            });
        }
    }

    @Override
    public final void onDraw() {
        Runnable task = pending;
        if (task != null) {
            task.run();
            pending = null;
            onDrawScheduled = false;
            owner.getWindow().getDecorView().post(this);
        } else if (SystemClock.uptimeMillis() > endWatchTimeMillis) {
            onDrawScheduled = false;
            owner.getWindow().getDecorView().post(this);
        }
    }

    /** Removes the draw listener; posted so it never runs inside a draw pass. */
    @Override
    public final void run() {
        owner.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
