package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import app.belleto.app.R;

/** Dialog click listener that dispatches on a kind code to one of several actions. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The expected target type depends on kind. A mismatched pair fails with ClassCastException
     * only when clicked.
     */
    @Override public void onClick(final DialogInterface dialog, final int which) {
        switch (kind) {
            case 0:
                ((int[]) target)[0] = which;
                break;
            case 1:
                ((UiUpdate) target).run();
                break;
            case 2: {
                final ClubLogPanel panel = (ClubLogPanel) target;
                final Object callsign = panel.pendingKey;
                final ClockHost context = panel.taskRunner;
                final ModeChangeAction task = new ModeChangeAction(1, panel, callsign, true);
                // If the stop task is not accepted, the stopping text is shown instead.
                if (!context.activity.scopedTasks.submit(task, "clublog-stop")) {
                    panel.statusView.setText(R.string.clublog_stopping);
                }
                break;
            }
            case 3:
                final java.lang.Runnable runnable = (java.lang.Runnable) target;
                // Only this kind tolerates a null target.
                if (runnable != null) runnable.run();
                break;
            case 4:
                ((BackgroundTask) target).run();
                break;
            case 5:
                ((HunterStartTask) target).run();
                break;
            case 6:
                ((EditText) target).setText(RadioMode.supported()[which].name());
                break;
            case 7:
                ((AlertDialog) target).dismiss();
                break;
            case 8:
                ((HunterStartTask) target).run();
                break;
            case 9: {
                final QrzPanel panel = (QrzPanel) target;
                final ActionRunnable success = new ActionRunnable(panel, 2);
                final ActionRunnable failure = new ActionRunnable(panel, 3);
                final EditText callsign = (EditText) panel.hintField;
                // Controls are enabled before submitting and disabled again if the forget task is
                // refused.
                panel.setControlsEnabled(true);
                final SyncFeedback feedback = (SyncFeedback) panel.metrics;
                final CallbackTask task =
                        new CallbackTask(panel, success, callsign, failure);
                if (!feedback.owner.activity.scopedTasks.submit(task, "qrz-logbook-forget")) {
                    panel.setControlsEnabled(false);
                }
                break;
            }
            default: {
                final TxMeterDialog panel = (TxMeterDialog) target;
                // Auto-tune is enabled before the current location is passed on.
                panel.preferences.store.autoTuneEnabled = true;
                panel.autoTuneController.setLocation(
                        ((ActivityLog) panel.radioHost.log).currentLocation());
                break;
            }
        }
    }
}
