package androidx.work.impl.background.systemalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Reschedules all pending work after a reboot or a clock or time zone change, which drop or skew
 * the system's alarms and jobs. The work runtime enables this receiver while it has work that
 * waits, and registers the rescheduler it runs.
 */
public class RescheduleReceiver extends BroadcastReceiver {
    public static final String TAG = "WM-RescheduleReceiver";

    /** Reschedules the pending work, then finishes the broadcast's pending result. */
    public interface Rescheduler {
        void reschedule(Context context, BroadcastReceiver.PendingResult pendingResult);
    }

    public static volatile Rescheduler rescheduler;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received intent " + intent);
        Rescheduler current = rescheduler;
        if (current == null) {
            // Without a runtime there is nothing to reschedule now; the runtime reschedules all
            // pending work itself when it starts.
            Log.e(TAG, "Cannot reschedule jobs. WorkManager needs to be initialized via a ContentProvider#onCreate() or an Application#onCreate().");
            return;
        }
        // The broadcast is kept alive until the rescheduling, which touches the database, is done.
        current.reschedule(context.getApplicationContext(), goAsync());
    }
}
