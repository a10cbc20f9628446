package unnamed;

import app.belleto.app.MainActivity;

/**
 * One step of the operator's global Stop: stops one activity, chosen by index in the order the
 * Stop runs them (manual tune, automatic tune, SWR sweep, QSO, Hunter, CQ), then runs the shared
 * refresh. Tune, Auto Tune and SWR Sweep stop through their own controllers, so the radio is
 * restored as when the operator stops them one by one.
 */
public final class StopStep implements Runnable {
    public static final String REASON = "Operator pressed Stop";

    public final SupportAction refresh;
    public final int index;

    public StopStep(SupportAction refresh, int index) {
        this.refresh = refresh;
        this.index = index;
    }

    @Override
    public final void run() {
        final MainActivity activity = (MainActivity) refresh.support.primary;
        switch (index) {
            case 0: {
                final TuneWorkflow tune = activity.tuneWorkflow;
                if (tune != null) {
                    tune.requestStop(REASON + "; stopping and restoring Tune…");
                }
                break;
            }
            case 1: {
                final TuneWorkflow autoTune = activity.autoTuneWorkflow;
                if (autoTune != null) {
                    autoTune.requestStop(REASON + "; stopping and restoring Auto Tune…");
                }
                break;
            }
            case 2: {
                final SwrSweepController sweep = activity.swrSweepController;
                if (sweep != null) {
                    sweep.stopSweep(REASON + "; stopping and restoring SWR Sweep…");
                }
                break;
            }
            case 3: {
                // The reset makes every snapshot taken of the QSO before it compare as stale.
                final QsoSession session = activity.qsoSession;
                if (session != null) {
                    session.reset();
                }
                break;
            }
            case 4: {
                final ControllerSet controllers = activity.controllers;
                final Hunter hunter = controllers == null ? null : (Hunter) controllers.hunter;
                if (hunter != null) {
                    hunter.stopHunting();
                }
                break;
            }
            case 5: {
                final TxCoordinator coordinator = activity.txCoordinator;
                if (coordinator != null && coordinator.worker != null) {
                    coordinator.worker.stop(REASON, true);
                }
                break;
            }
            default:
                throw new IllegalStateException("Unknown stop step " + index);
        }
        refresh.run();
    }
}
