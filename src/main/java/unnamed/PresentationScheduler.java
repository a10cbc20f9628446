/*
 * Merges UI refresh requests. Flags build up in an EnumSet, and only one refresh task is posted
 * while scheduled is set. Calls from other threads are posted to the handler and handled again on
 * the main thread. The task goes on the next animation frame of an attached footer or chart view,
 * or else straight to the handler.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.EnumSet;

public final class PresentationScheduler {
    /**
     * Pending update flags.
     */
    public final EnumSet pendingFlags;
    public final Handler handler;
    public final MainActivityBridge host;
    /**
     * Incremented once for each request that leaves flags pending.
     */
    public int    pendingCount;
    /**
     * While set, new requests only add flags and post nothing more.
     */
    public boolean scheduled;
    public long   lastRequestTime;

    public PresentationScheduler(Handler handler, MainActivityBridge host) {
        this.pendingFlags = EnumSet.noneOf(RunMode.class);

        // A null handler is rejected; host is not checked.
        if (handler == null) {
            RemoteDataLoader.throwIllegalMessage("Presentation dependencies are required.");
            throw null;
        }
        this.handler = handler;
        this.host = host;
    }

    /**
     * Queues the given update flags and schedules a single refresh on the main thread,
     * on the next animation frame when a view is attached.
     */
    public final void requestUpdate(RunMode... updateFlags) {
        // Off the main thread, the same flags are passed to the handler so that pendingFlags is
        // only changed on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new SwitchTask(29, this, updateFlags));
            return;
        }

        // A call with no flags does nothing.
        if (updateFlags.length != 0) {
            int len = updateFlags.length;

            for (int i = 0; i < len; ++i) {
                RunMode flag = updateFlags[i];
                if (flag != null) {
                    pendingFlags.add(flag);
                }
            }

            // When only nulls were passed and nothing was pending, nothing is scheduled.
            if (!pendingFlags.isEmpty()) {
                ++pendingCount;
                if (!scheduled) {
                    scheduled = true;

                    MainViewHolder mainView = host.activity.views;
                    View trigger = mainView.footerRow;
                    // The footer row is preferred and the chart view is the fallback. A detached
                    // view would hold a posted task until it attaches, so the plain handler is
                    // used then.
                    if (trigger == null) {
                        trigger = mainView.chartView;
                    }

                    if (trigger == null || !trigger.isAttachedToWindow()) {
                        handler.post(new TaskRunnable5(12, this));
                    } else {
                        trigger.postOnAnimation(new TaskRunnable5(12, this));
                    }
                }
            }
        }
    }
}
