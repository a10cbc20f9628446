package unnamed;

import app.belleto.app.MainActivity;

/**
 * Work posted to the UI thread, told apart by kind:
 * <ul>
 *   <li>0: the session backup, every minute while the app runs, and 1: the QSO log backup, every
 *   five minutes (target is the operating persistence, which writes both).</li>
 *   <li>11: the SWR sweep changed state; the TX meter dialog redraws its sweep button and the
 *   sweep dialog it holds redraws the sweep (target is the MainActivity).</li>
 * </ul>
 */
public final class Config implements Runnable {
    public final Object target;
    public final int kind;

    public Config(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((RadioOperatingController) target).backupSession("periodic", false);
                return;
            case 1: {
                RadioOperatingController writer = (RadioOperatingController) target;
                // The current activation's own log is copied beside the QSO log; the copy is
                // written on the logbook's thread, not the UI thread this runs on.
                Activation current = ((ActivityBinding) ((SessionHost) writer.third).activity.controllers.ui)
                        .currentActivation();
                ((LogbookManager) writer.first).runInBackground(new TaskRunnable2(writer, current, "periodic", false, 4));
                return;
            }
            case 11: {
                MainActivity activity = (MainActivity) target;
                // Without an open TX meter dialog nothing shows the sweep, so there is nothing to
                // redraw.
                TxMeterDialog meter = activity.panels.txMeterDialog;
                if (meter == null) return;
                meter.refreshMeters();
                SwrSweepDialog sweepDialog = meter.swrSweepController;
                if (sweepDialog != null) {
                    // Already on the UI thread, so the dialog is redrawn directly.
                    sweepDialog.refreshUi();
                }
                return;
            }
            default:
                throw new IllegalStateException("Config kind " + kind + " has no action.");
        }
    }
}
