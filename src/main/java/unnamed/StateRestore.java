package unnamed;

import android.os.Bundle;

import app.belleto.app.MainActivity;

/**
 * Applies the saved instance state once the attach has built every component
 * (AppSupport.initializeApp): after the startup load of the log it runs the activity's startup
 * sequence (TaskRunnable2's default
 * kind over the permission sequence), which restores the waterfall, mode and CQ slot from the
 * state and hands it on to the workspace and manual-QSO restore, then redraws the panels. A null
 * state is a fresh start.
 */
public final class StateRestore {
    private StateRestore() {
    }

    public static void apply(MainActivity activity, Bundle savedInstanceState) {
        if (activity.permissionSequence == null) {
            activity.permissionSequence = new PermissionSequence(activity.session);
        }
        // The startup load of the log runs first, on the log store's worker (OperatorTaskRunnable
        // kind 0: the log, its pending contacts and the activity log copies); whatever its outcome,
        // it hands the sequence to the main thread, as the sequence works on the views.
        RadioOperatingController persistence = activity.radioController;
        ((LogStore) persistence.first).enqueue(new OperatorTaskRunnable(persistence, activity.operatingController.listener,
                new TaskRunnable2(activity.permissionSequence, savedInstanceState, savedInstanceState, true, 6), 0));
    }
}
