/*
 * Runnable with three jobs chosen by kind, each acting on the main activity reached through the
 * service hub's target. Kind 0 posts a new kind 2 task to the activity's decor view, so the QSO
 * queue dialog opens later from the UI thread's queue rather than inside the caller. Kind 1 tries
 * to start the hunter session and then refreshes the TX window. Any other kind shows the QSO queue
 * dialog directly.
 */
package unnamed;

import app.belleto.app.MainActivity;

import java.util.List;

public final class HunterStartTask implements Runnable {
    public final int kind;
    public final RuntimeServiceHub serviceHub;

    public HunterStartTask(RuntimeServiceHub serviceHub, int kind) {
        this.kind = kind;
        this.serviceHub = serviceHub;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((MainActivityBridge) this.serviceHub.target).activity.getWindow().getDecorView().post(new HunterStartTask(this.serviceHub, 2));
                return;
            case 1: {
                Hunter hunterSession = (Hunter) ((MainActivityBridge) this.serviceHub.target).activity.controllers.hunter;
                RadioDeviceController context = hunterSession.host;
                // A session that is already running is left as it is; only the TX window refresh
                // below runs for it.
                if (!hunterSession.running) {
                    // The new serial is taken before any check, so a refused start also consumes a
                    // serial.
                    hunterSession.sessionSerial = IdGenerator.counter.incrementAndGet();
                    try {
                        ClockHost clockHost = (ClockHost) context.audioManager;
                        MainActivityBridge activityBridge = (MainActivityBridge) context.useCardCorners;
                        // The operation gate is the activity's transmit controller.
                        TxController operationGate = activityBridge.activity.txController;
                        // Hunter.tryStartNext goes on past the first station only at FULL. Every
                        // condition must hold: gate idle, queue empty, hunter allowed, not
                        // transmitting, radio ready, able to operate, no QSO workflow, CQ not
                        // busy.
                        if (!operationGate.isBusy() && !activityBridge.activity.txCoordinator.pending
                                && activityBridge.activity.settings.current().hunterAllowed && !clockHost.isTransmitting()
                                && clockHost.isRadioReady() && activityBridge.canOperate()
                                && !activityBridge.activity.qsoSession.isActive()
                                && !activityBridge.activity.cqController.busy) {
                            MainActivity mainActivity = activityBridge.activity;
                            // Even with every condition met, a running reply cycle or a running CQ
                            // sequencer refuses the start with the same message as a failed
                            // condition.
                            if (!((CycleController) mainActivity.queuePanel.pendingTask).isRunning() && !mainActivity.cqController.sequencer.isRunning()) {
                                // The per-session call sets and flags are cleared only on a real
                                // start, so a refused start keeps the previous session's lists.
                                hunterSession.attemptedCalls.clear();
                                hunterSession.deferredCalls.clear();
                                hunterSession.closeoutSent.clear();
                                hunterSession.pendingResume = false;
                                hunterSession.actionPending = false;
                                // The session runs while the operating context stays as it is now.
                                hunterSession.operatingContext = context.snapshotState();
                                activityBridge.activity.cqController.setHunting(true);
                                // A started session has state 1 and running set to true; a refused
                                // start sets state 3 and leaves running false.
                                hunterSession.state = 1;
                                hunterSession.running = true;
                                context.notifyStatus("Hunter started.");
                                // Candidates are selected only after running is set, so a throw
                                // from here reaches the stop branch below.
                                hunterSession.selectCandidates();
                            } else {
                                hunterSession.state = 3;
                                context.notifyStatus("Hunter cannot start until the current operation is clear and the radio is ready.");
                            }
                        } else {
                            hunterSession.state = 3;
                            context.notifyStatus("Hunter cannot start until the current operation is clear and the radio is ready.");
                        }
                    } catch (RuntimeException | LinkageError e) {
                        // A failure after running was set stops the session with reason code 5; a
                        // failure before that only sets state 3 and reports.
                        if (hunterSession.running) {
                            hunterSession.stopWithReason(5, "Hunter stopped: station or radio state unavailable.");
                        } else {
                            hunterSession.state = 3;
                            context.notifyStatus("Hunter could not start: station or radio state unavailable.");
                        }
                    }
                }
                // The TX window is refreshed (ControlActionRunnable's default action) through the
                // hunter's clock host; the operating screen's hub keeps no collaborator.
                ((ClockHost) hunterSession.host.audioManager).refreshTxWindow();
                return;
            }
            default:
                this.serviceHub.showQsoQueueDialog();
                return;
        }
    }
}
