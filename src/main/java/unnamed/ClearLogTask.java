/*
 * Clears the station log from a button action. Mode 0 clears everything, and any other mode clears
 * only entries without a program. Both paths disable the button, detach queued transmissions from
 * their log entries under the queue's lock, sync the queue and shrink the receive-window history.
 * They then blank the session's alt text, log the radio state, reset the host, refresh the view,
 * and stop the radio session and polling. The objects used are reached from holder.cache as a
 * StateBridge, through its host, to the MainActivityBridge.
 */
package unnamed;

import android.app.Activity;
import android.widget.Button;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public final class ClearLogTask implements Runnable {
    /**
     * Selects the clear: 0 for the full clear, and every other value for the partial clear that
     * keeps entries with a program.
     */
    public final int mode;
    public final QsoLogStore holder;
    public final Button button;
    /**
     * Optional callback run after every other step; null skips it.
     */
    public final Runnable onDone;

    public ClearLogTask(int mode, QsoLogStore holder, Button button, Runnable onDone) {
        this.mode = mode;
        this.holder = holder;
        this.button = button;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        QsoLogStore holder = this.holder;
        Button button = this.button;
        Runnable onDone = this.onDone;
        switch (mode) {
            case 0:
                // The button is disabled before any work starts and is not enabled again here.
                button.setEnabled(false);
                StateBridge BandStatus0 = (StateBridge) holder.cache;
                ActivityBinding hostActivity = BandStatus0.host;
                MainActivityBridge mainActivity = hostActivity.bridge;
                // The clock is read once, before the lock is taken, and passed to syncRemote after
                // the loop.
                long timestamp = mainActivity.getClockMillis();

                QsoQueueManager queuedEntries0 = mainActivity.activity.queue;

                // Detach every queued transmission from its log entry
                synchronized (queuedEntries0) {
                    // The queue stays locked for both the loop and syncRemote, so no other code
                    // locking on it can see entries only partly detached.
                    for (RadioQso queuedEntry : (Collection<RadioQso>) queuedEntries0.entriesByKey.values()) {
                        ArrayList batches = queuedEntry.transmissions;
                        Iterator batchIterator0 = batches.iterator();

                        while (batchIterator0.hasNext()) {
                            QsoSession2 batch0 = (QsoSession2) batchIterator0.next();
                            QsoRecord2 entry = batch0.logEntry;
                            if (entry != null) {
                                // Clearing logEntry and setting pending happen together; a batch
                                // that already has no entry is left as it is.
                                batch0.logEntry = null;
                                batch0.pending = true;
                            }
                        }
                    }

                    queuedEntries0.syncRemote(timestamp);
                }

                // The full clear swaps in an empty list instead of filtering entries one by one.
                java.util.List history = Collections.EMPTY_LIST;

                ReceiveWindowHistory activityLog0 = mainActivity.activity.history;
                activityLog0.replaceEntries(history);

                var session = mainActivity.activity.session;
                synchronized (session) {
                    session.altText = "";
                }
                MainActivityBridge mainActivity1 = hostActivity.bridge;
                // The radio state is logged before the reset. After the reset come refresh,
                // session stop and the operating-state save, and onDone runs last only when given.
                mainActivity1.logSystem(mainActivity1.getRadioState());
                ActivityBinding hostActivity0 = BandStatus0.host;
                hostActivity0.resetAll();
                MainActivityBridge mainActivity2 = hostActivity.bridge;
                mainActivity2.refreshOperatingView();
                mainActivity2.stopRadioSession();
                hostActivity.bridge.stopRadioPolling();
                if (onDone != null) {
                    onDone.run();
                }
                break;
            default:
                StateBridge state = (StateBridge) holder.cache;
                Activity activity = (Activity) holder.host;
                // Both strings are formatted with a count of 0, so the button shows an emptied log
                // before the clear itself has run.
                String label = activity.getString(R.string.clear_normal_log_count, 0);
                String description2 = activity.getString(R.string.clear_normal_log_description, 0);
                button.setText(label);
                button.setContentDescription(description2);
                button.setEnabled(false);
                ActivityBinding hostActivity2 = state.host;
                MainActivityBridge mainActivity3 = hostActivity2.bridge;
                QsoQueueManager queuedEntries = mainActivity3.activity.queue;
                long timestamp2 = mainActivity3.getClockMillis();

                // Detach queued transmissions only from entries without a program
                synchronized (queuedEntries) {
                    for (RadioQso queuedEntry2 : (Collection<RadioQso>) queuedEntries.entriesByKey.values()) {
                        ArrayList batches2 = queuedEntry2.transmissions;
                        Iterator batchIterator = batches2.iterator();

                        while (batchIterator.hasNext()) {
                            QsoSession2 batch = (QsoSession2) batchIterator.next();
                            QsoRecord2 entry = batch.logEntry;
                            // Unlike the full clear, a batch whose entry has a program keeps its
                            // link.
                            if (entry != null && !entry.hasProgram()) {
                                batch.logEntry = null;
                                batch.pending = true;
                            }
                        }
                    }

                    queuedEntries.syncRemote(timestamp2);
                }

                ReceiveWindowHistory activityLog = mainActivity3.activity.history;
                FilterPredicate predicate = new FilterPredicate(0);
                // Size is read before and after removeIf under the history's lock, and
                // refreshIndex runs only if something was removed. For example, with 10 entries
                // and 3 matched, 10 - 7 = 3 > 0, so the index is refreshed; with 0 matched, the
                // refresh is skipped.
                synchronized (activityLog) {
                    int counts = ((ArrayList) activityLog.store).size();
                    ((ArrayList) activityLog.store).removeIf(predicate);
                    if (counts - ((ArrayList) activityLog.store).size() > 0) {
                        activityLog.refreshIndex();
                    }
                }

                var session2 = mainActivity3.activity.session;
                synchronized (session2) {
                    session2.altText = "";
                }
                MainActivityBridge mainActivity4 = hostActivity2.bridge;
                // The steps from here follow the same closing order as the full clear.
                mainActivity4.logSystem(mainActivity4.getRadioState());
                ActivityBinding hostActivity3 = state.host;
                hostActivity3.resetAll();
                MainActivityBridge mainActivity5 = hostActivity2.bridge;
                mainActivity5.refreshOperatingView();
                mainActivity5.stopRadioSession();
                hostActivity2.bridge.stopRadioPolling();
                if (onDone != null) {
                    onDone.run();
                }
                break;
        }
    }
}
