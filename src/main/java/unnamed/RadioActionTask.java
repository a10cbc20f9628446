package unnamed;

import app.belleto.app.MainActivity;

/**
 * Runs one radio or UI action chosen by an integer code. Codes 5 and above, including unknown
 * codes, refresh the UI; 5 and 7 (a USB device attached or detached) also rescan the radio
 * inventory.
 */
public final class RadioActionTask implements Runnable {
    public final int action;
    public final MainActivityBridge bridge;

    public RadioActionTask(MainActivityBridge bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        int action = this.action;
        MainActivityBridge bridge = this.bridge;
        switch (action) {
            case 0: {
                // Code 0 switches into continuous CW receive and then reports the outcome to the
                // operator.
                final ActivityBinding operating = (ActivityBinding) bridge.activity.controllers.operating;
                final MainActivityBridge owner = operating.bridge;
                long now = operating.now();
                MainActivity activity = owner.activity;
                ReceiveLoop router = activity.receiver;
                // With no receive loop, nothing is changed and only a notice is shown.
                if (router == null) {
                    operating.showNotice("CW receive is unavailable until the receive path starts.");
                } else {
                    FrequencyChanger tuner = activity.tuneController;
                    FrequencyChangeResult result;
                    // CW receive is refused while a frequency change is running or queued, so the
                    // mode switch never overlaps a retune.
                    if (tuner.changing || tuner.pending) {
                        result = new FrequencyChangeResult(false,false,false,false,"Wait for the frequency change before entering CW receive.","");
                    } else {
                        FtModeController switcher = tuner.modeState;
                        // These locks are taken in the order slotLock, bandLock, modeLock, as a
                        // frequency change takes them. Any code that takes more than one of them
                        // should use the same order.
                        synchronized (switcher.slotLock) {
                            synchronized (switcher.bandLock) {
                                synchronized (switcher.modeLock) {
                                    // If CW receive is already active, the request is accepted but
                                    // not entered, so the routing restart below is skipped.
                                    if (switcher.cwReceiveActive) {
                                        result = new FrequencyChangeResult(true, false, false, false, "", "");
                                    } else if (!switcher.radioControl.worker.running && !switcher.radioControl.worker.isWorkerAlive()
                                            && !switcher.radioControl.pending) {
                                        // The changes sit between markActive and markIdle of the
                                        // mode lock. The finally block makes markIdle run even if
                                        // a step throws.
                                        switcher.modeLock.markActive();
                                        try {
                                            // The QSO in progress is saved and released, as a mode
                                            // change does; the FT receive state is reset.
                                            boolean prepared = switcher.suspendQso(now, "continuous CW receive selected");
                                            boolean queued;
                                            // Reports whether a transmit was still prepared in the
                                            // slot when receive was entered.
                                            if (switcher.radioControl.slot.slot.get() != null) {
                                                queued = true;
                                            } else {
                                                queued = false;
                                            }
                                            switcher.resetRxState(switcher.cqState.analyzedWindowCount() > 0);
                                            switcher.resetSubsystems();
                                            // Pending transmit state is cancelled before the
                                            // active flag is set, all while the three locks are
                                            // still held.
                                            switcher.radioControl.clearQueue();
                                            switcher.cwReceiveActive = true;
                                            result = new FrequencyChangeResult(true, true, prepared, queued,
                                                    "CW receive uses the connected radio's current USB-D audio passband.",
                                                    "continuous CW receive selected");
                                        } finally {
                                            switcher.modeLock.markIdle();
                                        }
                                    } else {
                                        result = new FrequencyChangeResult(false, false, false, false,
                                                "Stop transmit and wait for it to finish before entering CW receive.",
                                                "");
                                    }
                                }
                            }
                        }
                    }
                    // Any non-empty message is shown, including the informational one on success.
                    if (!result.message.isEmpty()) {
                        operating.showNotice(result.message);
                    }
                    // Only a fresh entry restarts audio routing, pauses slot filtering and
                    // interrupts the receive loop thread. A missing filter, loop or thread is
                    // skipped.
                    if (result.accepted && result.entered) {
                        // The capture stops; the loop reopens it for CW on its next pass, for a new
                        // session of the CW receiver.
                        router.capture.stopCapture();
                        CwReceiver cw = (CwReceiver) router.state.cwReceiver;
                        cw.sessionId++;
                        cw.active = true;
                        RxSlotFilter filter = owner.activity.radio.slotFilter;
                        if (filter != null) {
                            filter.setPaused(true);
                        }
                        ReceiveLoop loop = owner.activity.receiver;
                        if (loop != null) {
                            Thread thread = loop.worker;
                            if (thread != null) {
                                thread.interrupt();
                            }
                        }
                        owner.refreshControls();
                        operating.refreshState();
                    }
                }
                return;
            }
            case 1: {
                bridge.refreshStatus();
                return;
            }
            case 2: {
                bridge.refreshControls();
                return;
            }
            case 3: {
                RadioLogger logger = ((ActivityBinding) bridge.activity.controllers.logging).bridge.activity.radioLogger;
                if (logger != null) {
                    logger.flush();
                }
                return;
            }
            case 4: {
                CommandDispatcher dispatcher = bridge.activity.radio.commandDispatcher;
                if (dispatcher != null) {
                    dispatcher.dispatch(3);
                }
                return;
            }
            case 5: {
                // A USB device came or went (5 attached, 7 detached): the radio inventory is
                // scanned again, and its result selects a CAT radio or drops the one that went.
                bridge.activity.inventory.worker.requestRefresh(false);
                bridge.activity.statusBar.refresh();
                return;
            }
            case 6: {
                bridge.activity.statusBar.refresh();
                return;
            }
            case 7: {
                bridge.activity.inventory.worker.requestRefresh(false);
                bridge.activity.statusBar.refresh();
                return;
            }
            case 8: {
                bridge.activity.statusBar.refresh();
                return;
            }
            default: {
                bridge.activity.statusBar.refresh();
                return;
            }
        }
    }
}
