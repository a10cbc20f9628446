/*
 * Runnable that performs one of five deferred actions chosen by kind, casting target to the type
 * that action expects and passing it flag. The actions forward flag to a consumer, show an LoTW
 * stop result, stop transmission and radio polling, store a preference, or log network capability
 * state.
 */
package unnamed;

import android.content.SharedPreferences;
import android.widget.TextView;

public final class DeferredAction4 implements Runnable {
    public final Object target;
    public final boolean flag;
    public final int kind;

    /**
     * kind must match the runtime type of target, because each case casts it and a mismatch throws
     * ClassCastException.
     */
    public DeferredAction4(Object target, boolean flag, int kind) { this.kind = kind; this.target = target; this.flag = flag; }

    @Override public final void run() {
        switch (kind) {
        case 0:
            ((ShutdownRegistry) target).activityHolder.accept(flag);
            return;
        case 1:
            final String text = flag ? "LoTW uploads stopped." : "LoTW could not be stopped safely.";
            final TextView subtitle = ((LotwBackupDialogController) ((OperatorPanel) target).gpsState).backupSubtitle;
            // A null subtitle drops the message without error.
            if (subtitle != null)
                subtitle.setText(text);
            return;
        case 2:
            MainActivityBridge key = (MainActivityBridge) ((AppLogger) ((ActivityHolder) target).logger).bridge;
            SessionAdapter sweep = key.activity.sessionAdapter;
            TxAudioHost slot = ((CqTransmitBridge) sweep.target).host;
            if (flag) {
                PreparedQso saved = ((MainActivityBridge) slot.bridge).activity.txCoordinator.slot.getValue();
                MainActivityBridge owner = (MainActivityBridge) slot.bridge;
                // Read before stopTransmission, so the slot decisions below use the state from
                // before the stop.
                boolean targetWasActive = sweep.isActiveTarget();
                boolean scheduledTx = owner.stopTransmission("post-QSO TX");
                // The TX coordinator's slot: its retry flag is the pending request.
                ReferenceSlot queue = owner.activity.txCoordinator.slot;
                queue.runCleanup();
                RuntimeServiceHub guard = queue.lock;
                guard.markActive();
                boolean pending;
                try {
                    // Reads and clears the pending request in one step, so it is consumed only
                    // once; markIdle sits in finally to pair with markActive on every exit.
                    pending = queue.closed.getAndSet(false);
                } finally {
                    guard.markIdle();
                }
                // Example: no TX was scheduled, a request is pending and the target was active, so
                // the condition is false and the slot is kept.
                if (scheduledTx || pending && !targetWasActive) ((MainActivityBridge) slot.bridge).activity.txCoordinator.clearSlot();
                // Re-arms a routine slot at the saved start time only when stopTransmission
                // reported a scheduled TX and the target was active.
                if (scheduledTx && targetWasActive) slot.armSlot(TimeSlotMode.ROUTINE, saved.startTime);
                // The radio session stops and the operating state is saved even if sweep recovery
                // throws.
                try {
                    sweep.recoverPendingSweep();
                } finally {
                    ((MainActivityBridge) slot.bridge).stopRadioSession();
                    ((MainActivityBridge) slot.bridge).stopRadioPolling();
                }
            }
            if (flag && key.getSpotSession() != null) key.getSpotSession().stop();
            if (flag) key.activity.rigPoller.stop();
            return;
        case 3:
            ((SharedPreferences) ((RuntimeServiceHub) target).preferences).edit().putBoolean("activation_final_73", flag).apply();
            return;
        default:
            ((OwnerRef) target).logger.logState("network capabilities", flag);
        }
    }
}
