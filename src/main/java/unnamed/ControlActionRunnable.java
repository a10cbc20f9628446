/*
 * Runs one ClockHost control action chosen by sel: 0 stops transmit, 1 transmits now, 2 changes
 * the TX window, 3 toggles tune, 4 selects a tab, 5 stops the radio session and resets the cycle,
 * and any other value refreshes the TX window. A window change is refused while an activation
 * change is pending or the session is stopped. Otherwise a SettingsTask runs under the session
 * adapter's lock, and the selection it leaves behind is acted on only if the TX status, sequence
 * and mode still match.
 */
package unnamed;

import app.belleto.app.MainActivity;

/**
 * Runs one of the ClockHost control actions, selected by index.
 */
public final class ControlActionRunnable implements Runnable {
    public final int sel;
    public final ClockHost host;

    public ControlActionRunnable(ClockHost host, int sel) {
        this.sel = sel;
        this.host = host;
    }

    @Override
    public final void run() {
        int sel = this.sel;
        ClockHost host = this.host;
        switch (sel) {
            case 0 -> {
                host.stopTransmit();
            }
            case 1 -> {
                host.transmitNow();
            }
            case 2 -> {
                MainActivityBridge bridge = (MainActivityBridge) host.bridge;
                ActivityBinding sessionBinding = new ActivityBinding(bridge, host);
                MainActivity main = bridge.activity;
                QsoSession state = main.qsoSession;
                TxCoordinator handler = main.txCoordinator;
                SessionAdapter sessionAdapter = main.sessionAdapter;
                SessionAdapter bindingAdapter = new SessionAdapter(sessionBinding);
                RadioStartupHelper request = new RadioStartupHelper();
                request.state = state;
                request.timer = handler;
                request.context = bindingAdapter;
                if (main.activationChange.isPending()) {
                    bridge.logMessage("Wait for the activation change to finish before changing TX window.");
                } else if (state.isStopped()) {
                    bridge.logMessage("Wait for the manual 73 to finish before changing TX window.");
                } else {
                    // The one-element array lets the locked task hand back the chosen selection;
                    // its slot is read only after tryRunLocked returns true.
                    TxWindowSelection[] cycleTicket = {null};
                    // A false return is reported as a commitment in progress, and nothing is
                    // transmitted or refreshed.
                    if (!sessionAdapter.tryRunLocked(new SettingsTask(10, request, cycleTicket))) {
                        bridge.logMessage("TX commitment is in progress; tap the window again after it completes.");
                    } else {
                        TxWindowSelection startSetting = cycleTicket[0];
                        boolean expectedLoad = startSetting.verified;
                        long expectedSeq = startSetting.stamp;
                        OperatorId expectedMode = startSetting.key;
                        // The stamp and key were captured under the lock, so a sequence or mode
                        // change since then, or a transmission already running, skips the TX step
                        // while the log message and refresh still happen.
                        if (expectedLoad && !handler.status.isActive() && state.isSequence(expectedSeq) && state.getMode() == expectedMode) {
                            if (startSetting.active) {
                                host.transmitNow();
                            } else if (host.prepareTx(TimeSlotMode.ROUTINE, -1L)
                                    && !handler.status.isActive() && state.isSequence(expectedSeq) && state.getMode() == expectedMode) {
                                host.armNextTx();
                            }
                        }
                        bridge.logMessage("Next TX window selected: " + expectedMode.label + ".");
                        host.refreshTxWindow();
                    }
                }
            }
            case 3 -> {
                host.toggleTune();
            }
            case 4 -> ((MainActivityBridge) host.bridge).activity.views.tabs.select(3);
            case 5 -> {
                ((MainActivityBridge) host.bridge).stopRadioSession();
                host.resetCycle();
            }
            default -> {
                host.refreshTxWindow();
            }
        }
    }

}
