/*
 * Turns events from the transmit bridge into actions on the main activity, and each instance's
 * kind decides how the accepted value is cast and handled. Kinds 0 to 3 route a guidance issue, a
 * stop request, a text or a dialog to the matching part of the screen. Kind 4 and the default kind
 * both take a Descriptor of a pending QSO: kind 4 resubmits its log save, and the default starts
 * its cleanup. Both check the decode queue under its monitor before acting, so the decision rests
 * on the queue's state at that moment.
 */
package unnamed;

import android.app.AlertDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class EventConsumer implements Consumer {
    public final int kind;
    public final CqTransmitBridge bridge;

    public EventConsumer(CqTransmitBridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0: {
                // The operating card's guidance issue (OperatingCardRenderer labels its button by it).
                IssueKind controlTarget = (IssueKind) value;
                MainActivityBridge activityBridge = (MainActivityBridge) this.bridge.host.bridge;
                // Only RADIO clicks the radio button; every other issue clears the spot list
                // selection by selecting null.
                if (controlTarget == IssueKind.RADIO) {
                    activityBridge.activity.views.radioButton.performClick();
                    return;
                } else {
                    activityBridge.activity.views.spotList.select(null);
                    return;
                }
            }
            case 1: {
                // The transmit host's activity holds the clock host that the stop modes act through.
                ClockHost clockHost = this.bridge.host.activity.services.clock;
                StopMode stopMode = (StopMode) value;
                // STOP_HUNT stops the hunter of the clock host's bridge (the screen hub's target), a
                // call in progress with it, and refreshes the TX window, as HunterStartTask does after
                // a start. STOP_REPLIES stops the cycle and records why. Other modes do nothing.
                if (stopMode == StopMode.STOP_HUNT) {
                    clockHost.bridge.hunterSession().stopHunting();
                    clockHost.refreshTxWindow();
                    return;
                } else {
                    if (stopMode == StopMode.STOP_REPLIES) {
                        QsoActionPanel qsoActionPanel = ((MainActivityBridge) clockHost.bridge).activity.queuePanel;
                        ((CycleController) qsoActionPanel.pendingTask).stop();
                        ((MainActivityBridge) clockHost.bridge).logByKind("operator stopped automatic replies");
                        clockHost.refreshState();
                        return;
                    }
                    return;
                }
            }
            case 2:
                this.bridge.host.showText((String) value);
                return;
            // The value must be an AlertDialog; it is shown through the activity's dialog host
            // with no extra arguments.
            case 3:
                ((MainActivityBridge) this.bridge.host.bridge).activity.views.dialogHost.showDialog((AlertDialog) value, null, null);
                return;
            case 4: {
                Descriptor descriptor = (Descriptor) value;
                QsoCompletionController qsoCompletionController = ((MainActivityBridge) this.bridge.host.bridge).activity.qsoCompletion;
                DecodeQueue decodeQueue = (DecodeQueue) qsoCompletionController.logStore;
                boolean pending;
                // This first locked check only decides whether to go on; the logStore field is
                // read again below and checked under its own lock, because the queue may change in
                // between.
                synchronized (decodeQueue) {
                    pending = decodeQueue.isPending(descriptor);
                }
                if (pending) {
                    DecodeQueue currentQueue = (DecodeQueue) qsoCompletionController.logStore;
                    boolean alreadyCurrent;
                    synchronized (currentQueue) {
                        // the entry stored for this QSO's key is already the linked descriptor
                        alreadyCurrent = currentQueue.isPending(descriptor)
                                && ((HashMap) currentQueue.current).get(descriptor.record.key()) == descriptor.linked;
                    }
                    // A save is submitted only when the stored entry is not already the linked
                    // descriptor. If another save is active, the contact stays pending and a
                    // notice is shown instead of a second submission.
                    if (!alreadyCurrent) {
                        if (qsoCompletionController.active) {
                            ((MainActivityBridge) qsoCompletionController.ctx).showNotice("A QSO save is in progress. This contact remains pending; try again when it finishes.");
                            return;
                        }
                        // active is set before submitLog, so a second event that arrives while
                        // this save is active takes the notice path above.
                        qsoCompletionController.active = true;
                        qsoCompletionController.submitLog(descriptor.record, false, new ResolutionHandler(qsoCompletionController, descriptor, 0));
                        ((MainActivityBridge) qsoCompletionController.ctx).refreshUi();
                    }
                }
                return;
            }
            default: {
                Descriptor descriptor = (Descriptor) value;
                QsoCompletionController qsoCompletionController = ((MainActivityBridge) this.bridge.host.bridge).activity.qsoCompletion;
                DecodeQueue decodeQueue = (DecodeQueue) qsoCompletionController.logStore;
                boolean claimed;
                synchronized (decodeQueue) {
                    boolean pending;
                    synchronized (decodeQueue) {
                        pending = decodeQueue.isPending(descriptor);
                    }
                    // Cleanup is claimed only if the descriptor is pending, it is the only pending
                    // entry counted for it, and its record key is not yet in inFlight. HashSet.add
                    // returns false for a duplicate, so a second event for the same key does
                    // nothing.
                    claimed = pending && decodeQueue.pendingCount(descriptor) == 1
                            && ((HashSet) decodeQueue.inFlight).add(descriptor.record.key());
                }
                if (claimed) {
                    ((AtomicInteger) qsoCompletionController.counter).incrementAndGet();
                    AtomicBoolean atomicBoolean = new AtomicBoolean();
                    ResultHandler resultHandler = new ResultHandler(qsoCompletionController, atomicBoolean, descriptor, 12);
                    try {
                        ((RadioOperatingController) qsoCompletionController.handler).cleanupPending(descriptor, resultHandler);
                    } catch (RuntimeException | LinkageError e) {
                        resultHandler.accept(RetentionResult.RETAINED);
                    }
                    ((MainActivityBridge) qsoCompletionController.ctx).refreshUi();
                }
                return;
            }
        }
    }
}
