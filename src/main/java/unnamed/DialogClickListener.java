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
                // Forgetting the QRZ Logbook key is the panel's own forget step (QrzPanelListener's
                // default action confirms it the same way): the key is removed in the background,
                // then the field is cleared and the controls come back.
                new QrzPanelListener((QrzPanel) target, 7).disable(true);
                break;
            }
            default: {
                final TxMeterDialog panel = (TxMeterDialog) target;
                // The operator confirmed the auto-tuner's radio requirement (TuneActionListener
                // shows this dialog for state 3): the confirmation holds for the session, and the
                // workflow checks the radio again and becomes ready for the radio's current band.
                panel.preferences.activity.tuneOptions = true;
                panel.autoTuneController.confirmStartIfSafe((Band) panel.radioHost.get());
                break;
            }
        }
    }
}
