package unnamed;

import android.os.Bundle;

import app.belleto.app.MainActivity;

/**
 * Applies the saved instance state once the attach has built every component
 * (AppSupport.initializeApp): it runs the activity's startup sequence (TaskRunnable2's default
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
        // The sequence works on the views, so it goes to the main thread whichever thread attaches.
        activity.mainHandler.post(
                new TaskRunnable2(activity.permissionSequence, savedInstanceState, savedInstanceState, true, 6));
    }
}
