/*
 * Builds a FilterSpec snapshot of decoded traffic for one filter pass. It copies the receive
 * windows and decodes from the tracker and collects their callsigns. It checks each callsign
 * against the QSO queue for recent activity, then gathers activation calls, per-call queue rows,
 * the current band and mode, watch alerts and whether RX capture is running. Every read of the
 * queue manager holds the manager's monitor for the length of that lookup. Time, query and calls
 * are fixed at construction, while tracker, queue and band state are read when get() runs.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public final class SnapshotSupplier implements Supplier<Object> {
    public final RadioStatusPublisher source;
    public final TrafficFilter filter;
    public final String ownCall;
    public final String dxCall;
    public final long timeMillis;
    public final String query;

    public SnapshotSupplier(RadioStatusPublisher source, TrafficFilter filter, String ownCall,
                     String dxCall, long timeMillis, String query) {
        this.source = source;
        this.filter = filter;
        this.ownCall = ownCall;
        this.dxCall = dxCall;
        this.timeMillis = timeMillis;
        this.query = query;
    }

    @Override
    public Object get() {
        RadioStatusPublisher s = source;
        TrafficFilter filter = this.filter;
        String ownCall = this.ownCall;
        String dxCall = this.dxCall;
        long now = this.timeMillis;
        String query = this.query;
            // s.style must be a SpotTracker and s.settingsLayout a QsoQueueManager.
            ArrayList<SpotWindow> rxSnapshot = ((SpotTracker) s.style).copyRecords();
            ArrayList<Candidate> txSnapshot = ((SpotTracker) s.style).copyDecodes();
            QsoQueueManager queueMgr = (QsoQueueManager) s.settingsLayout;
            LinkedHashSet<String> cqCalls = new LinkedHashSet<>();
            // cqCalls is a LinkedHashSet, so a call found in several windows is kept once, in
            // first-seen order; null windows and windows without spots are skipped.
            for (SpotWindow spot : rxSnapshot) {
                if (spot == null) continue;
                List<Candidate> spots = spot.spots;
                if (spots == null) continue;
                for (Candidate cq : spots) {
                    StationUtils.addCallsignPair(cqCalls, cq);
                }
            }
            // Decodes from the transmit snapshot join the same set after the receive windows.
            for (Candidate watchedSpot : txSnapshot) {
                StationUtils.addCallsignPair(cqCalls, watchedSpot);
            }
            LinkedHashSet<String> activeQueueCalls = new LinkedHashSet<>();
            LinkedHashSet<String> queuedQueueCalls = new LinkedHashSet<>();
            // With no queue manager, both queue sets stay empty and no lookup is made.
            if (queueMgr != null) {
                LinkedHashSet<String> queueSnapshot = cqCalls;
                for (String call : queueSnapshot) {
                    boolean activeInQueue;
                    boolean queuedInQueue;
                    // Both flags come from one lookup under the manager's lock, so they describe
                    // the same entry; a call with no entry is neither active nor queued.
                    synchronized (queueMgr) {
                        RadioQso entry = queueMgr.findEntryByCall(call);
                        activeInQueue = entry != null && entry.isRecentlyActive(now);
                        queuedInQueue = entry != null && entry.isRecentlyHeard(now);
                    }
                    if (activeInQueue) {
                        activeQueueCalls.add(call);
                    }
                    if (queuedInQueue) {
                        queuedQueueCalls.add(call);
                    }
                }
            }
            Set<String> activeSet = StationUtils.copyAsUnmodifiableSet(activeQueueCalls);
            Set<String> queuedSet = StationUtils.copyAsUnmodifiableSet(queuedQueueCalls);
            LinkedHashSet<String> activationCalls = new LinkedHashSet<>();
            // The own call is trimmed and upper-cased and left out if empty, while the calls from
            // active QSOs below are added after normalizing without that check.
            String ownActivation = ActivationUtils.trimUpper(ownCall);
            if (!ownActivation.isEmpty()) {
                activationCalls.add(ownActivation);
            }
            QsoQueueManager activationSnapshot = (QsoQueueManager) s.settingsLayout;
            // This list stays empty when there is no queue manager, so the own call is then the
            // only possible activation call.
            List<String> qsoCalls = Collections.emptyList();
            if (activationSnapshot != null) {
            synchronized (activationSnapshot) {
                ArrayList<RadioQso> entries = activationSnapshot.listActive();
                ArrayList<String> mutableCalls = new ArrayList<>();
                for (RadioQso entry : entries) {
                    mutableCalls.add(entry.callsign);
                }
                // Callsigns are copied out while the lock is held, so the normalizing loop below
                // runs without it.
                qsoCalls = Collections.unmodifiableList(mutableCalls);
            }
            }
            for (String call : qsoCalls) {
                String normalized = ActivationUtils.trimUpper(call);
                activationCalls.add(normalized);
            }
            // Maps each spot's trimmed upper-case note to a queue row, in first-seen order; empty
            // notes and notes already mapped are skipped.
            LinkedHashMap<String, String> ignoredCalls = new LinkedHashMap<>();
            for (SpotWindow spot : rxSnapshot) {
                if (spot == null || spot.spots == null) continue;
                for (Candidate entry : spot.spots) {
                    String upper = ActivationUtils.trimUpper(entry.note);
                    if (upper.isEmpty() || ignoredCalls.containsKey(upper)) continue;
                    String row = "";
                    QsoQueueManager queueMgr2 = (QsoQueueManager) s.settingsLayout;
                    if (queueMgr2 == null) continue;
                    synchronized (queueMgr2) {
                        RadioQso queueEntry = queueMgr2.findEntryByCall(upper);
                        // A call with no queue entry gets score 0 and a null entry passed to
                        // formatRow; each row ends with "|ignore:" followed by the call state's
                        // ignored value.
                        int score = queueEntry == null ? 0 : queueMgr2.scorer.classify(queueEntry, now);
                        row = DatabaseExecutor.formatRow(queueEntry, score) + "|ignore:" + queueMgr2.getCallState(upper).ignored;
                    }
                    if (row.isEmpty()) continue;
                    ignoredCalls.put(upper, row);
                }
            }
            // s.rootLayout must be a CqTransmitBridge; band and mode are read once for the whole
            // snapshot.
            CqTransmitBridge labelProvider = (CqTransmitBridge) s.rootLayout;
            Band activeBand = labelProvider.host.currentBand();
            FtMode activeMode = labelProvider.currentSlot();
            LinkedHashMap<String, List> watchAlerts = new LinkedHashMap<>();
            for (SpotWindow spot : rxSnapshot) {
                if (spot == null || spot.spots == null) continue;
                for (Candidate entry : spot.spots) {
                    // The bridge and watch notifier are looked up again for each spot; a null
                    // notifier gives that spot no alerts.
                    MainActivityBridge bridgeLookup = (MainActivityBridge) labelProvider.host.bridge;
                    // The watch matcher is the session holder's watch notifier, as the receive host reads it.
                    QsoCompletionController event = (QsoCompletionController) bridgeLookup.activity.sessionHolder.watchNotifier;
                    List awards;
                    if (event == null) {
                        awards = Collections.EMPTY_LIST;
                    } else {
                        ConfirmationTag result = event.buildWatchAlert(entry);
                        ArrayList matched = new ArrayList<>();
                        // If the alert's workedBand has any element, the case is reported and
                        // get() returns null instead of a FilterSpec; otherwise awards is an empty
                        // list.
                        Iterator matchIterator = result.workedBand.iterator();
                        if (matchIterator.hasNext()) {
                            matchIterator.next();
                            ErrorHelper.reportUnexpected();
                            return null;
                        }
                        awards = Collections.unmodifiableList(matched);
                    }
                    if (awards == null || awards.isEmpty()) continue;
                    // A non-empty award list is copied element by element and stored unmodifiable
                    // under the spot's record key; a later spot with the same key replaces the
                    // value but keeps the key's first position.
                    String key = TxFormatter.recordKey(entry);
                    Collection collection = awards;
                    ArrayList copy = new ArrayList<>(collection.size());
                    Iterator awardIterator = collection.iterator();
                    while (awardIterator.hasNext()) {
                        CollectionHelpers.copyNext(awardIterator, copy);
                    }
                    watchAlerts.put(key, Collections.unmodifiableList(copy));
                }
            }
        // Whether RX audio comes in: the receive capture's state, as the publish key reads it.
        boolean rxAudioAvailable = ((MainActivityBridge) labelProvider.host.bridge).activity.rigPoller.state().running;
        // ownCall goes in as given, while activationCalls holds its trimmed upper-case form.
        return new FilterSpec(rxSnapshot, txSnapshot, filter, ownCall, dxCall, activationCalls,
                query, ignoredCalls, now, activeSet, queuedSet, activeBand, activeMode, watchAlerts, rxAudioAvailable);
    }
}
