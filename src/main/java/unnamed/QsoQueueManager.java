/*
 * Keeps the queue of stations decoded in FT-style operation. Each heard station gets a RadioQso
 * entry stored in entriesByKey under a MODE|BAND|CALL key, and entriesByCall indexes the entries
 * whose key matches the current band and mode. processDecodes is the main path: for each decoded
 * candidate it creates or updates the entry and files CQ callers in cqCalls and callers of the
 * operator in replyCalls, then expires old entries, bumps revision and returns a DecodeResult.
 * Queries such as collectReplies and collectCandidates read those call sets through entriesByCall,
 * filter them by tier, overrides, staging and the ignore store, and sort them. setBand rebuilds
 * the call index from the key map, and changes worth persisting hand their time to the remote
 * client through syncRemote.
 */
package unnamed;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

public final class QsoQueueManager extends AudioCapture {
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms, the age window that twoHourCutoff subtracts from the
     * current time.
     */
    private static final long TWO_HOURS_MS = 2L * 60L * 60L * 1000L;

    /**
     * Read by isIgnored and getCallState; while it is null no call counts as ignored and
     * getCallState returns PolicyResult.NONE.
     */
    public SpotCacheManager ignoreStore;
    /**
     * The FtMode half of the current key prefix; processDecodes adopts the batch's mode when this
     * is still null, and setBand is the only place that rebuilds the call index when it changes.
     */
    public FtMode band;
    /**
     * The Band half of the current key prefix; processDecodes stamps it onto every entry it
     * touches.
     */
    public Band mode;
    /**
     * Incremented by resetSession and setBand, and carried into the SpotMetadata that
     * processDecodes returns.
     */
    public long cycleCounter;
    /**
     * Pre-incremented and stored as an entry's lastTime each time processDecodes accepts a message
     * addressed to the operator, so a larger lastTime means a later acceptance.
     */
    public long sequenceCounter;
    /**
     * Newest decode timestamp taken by processDecodes; it only moves forward until setBand sets it
     * back to 0, after which effectiveNow falls back to the clock.
     */
    public long decodeTime;
    /**
     * Bumped after decodes, band switches, removals, settings changes, restores and call-data
     * updates, so a reader can compare values to see whether the queue changed.
     */
    public long revision;
    /**
     * Receives requestPersist calls and queued decision-context tasks; restoreEscrowEntries sets
     * it to null while it runs and puts it back in a finally block.
     */
    public RadioOperatingController remoteClient;
    /**
     * When true, row listings, worked-record loading, suspended lists and cutoffTime ignore items
     * at or before two hours ago; when false their cutoff is 0.
     */
    public boolean ageFilterEnabled;
    /**
     * Polled by isAutomatic, which compares the supplied value with ApDecodeMode.AUTOMATIC; any
     * other value, or a runtime exception or linkage error from get, counts as not automatic.
     */
    public Supplier modeSupplier = new ThreadFormatter(2);
    /**
     * Entries of the current band and mode by normalized call; these are the same objects held in
     * entriesByKey, and insertion order is what heardStations and listActive report.
     */
    public final LinkedHashMap<String, RadioQso> entriesByCall = new LinkedHashMap<>();
    /**
     * Holds every entry under its buildKey key; an entry leaves it only through pruneStale, remove
     * or being replaced on restore.
     */
    public final LinkedHashMap<String, RadioQso> entriesByKey = new LinkedHashMap<>();
    /**
     * Calls heard calling CQ, or calling the operator, in this generation; processDecodes removes
     * and re-adds a call so the most recent sits last in iteration order.
     */
    public final LinkedHashSet<String> cqCalls = new LinkedHashSet<>();
    /**
     * Calls that addressed the operator and may be answered; collectReplies resolves each through
     * entriesByCall, so a call without an indexed entry is skipped.
     */
    public final LinkedHashSet<String> replyCalls = new LinkedHashSet<>();
    /**
     * Calls that count as worked: isPriority and isWorked test membership, and updateFlags copies
     * it into hasReport.
     */
    public final LinkedHashSet<String> priorityCalls = new LinkedHashSet<>();
    /**
     * updateFlags sets hasAck from membership here only when the call is not also in
     * priorityCalls.
     */
    public final LinkedHashSet<String> secondaryCalls = new LinkedHashSet<>();
    /**
     * Staged calls whose QSO awaits completion: processDecodes keeps them out of the CQ and reply
     * lists, collectReplies drops them, and pruneStale never removes their entries.
     */
    public final LinkedHashSet<String> pendingCalls = new LinkedHashSet<>();
    /**
     * POTA spots by call, copied onto entries as primaryWindow by applySpotData.
     */
    public final LinkedHashMap<String, SpotInfo2> potaSpots = new LinkedHashMap<>();
    /**
     * SOTA spots by call, copied onto entries as secondaryWindow by applySpotData.
     */
    public final LinkedHashMap<String, SpotRecord2> sotaSpots = new LinkedHashMap<>();
    /**
     * Reports by normalized call; getOrCreateEntry applies one only to an entry it has just
     * created.
     */
    public final LinkedHashMap<String, SpotMessage> cachedInfo = new LinkedHashMap<>();
    /**
     * Source of the policy verdicts read by snapshotEntry (resolveRow) and of the classifications
     * used by classifyCall and describeCandidate.
     */
    public DecodeClassifier scorer = new DecodeClassifier(Collections.EMPTY_LIST, "", null, null, "", "", "",
            Activation.defaults(), MeasurementSystem.detectDefault());
    /**
     * Snoozes and hidden activities; setSettings replaces the object, and ReplyFilter reads this
     * field again on each check.
     */
    public CqOverrides settings = new CqOverrides();
    /**
     * Written by logEvent, which folds each change into its state and then runs its cancel action.
     */
    public final CancelableClock eventSink = new CancelableClock(new ClockSupplier(4));
    /**
     * The CQ generation: processDecodes stamps it into each CQ caller's cqSnr and snapshotEntry
     * reports only entries whose cqSnr equals it, so one increment in setBand or clearQueues makes
     * every earlier CQ stale at once.
     */
    public long generation = 1L;
    /**
     * Applied to entries through applyLookup and queried by lookupCallsign; the constructor starts
     * it with empty tables.
     */
    public Geography callsignResolver;
    // The caller queue plan per operating band, which FtModeController switches with the band:
    // storedEntries keeps every QueueEntry under its MODE|BAND|CALL key, entries those of
    // currentBand by call; queued and deferred are the calls waiting and set aside on that band.
    public Band currentBand;
    public long bandChanges;
    public long version;
    public long lastActivity;
    public final LinkedHashMap storedEntries = new LinkedHashMap();
    public final LinkedHashMap<String, QueueEntry> entries = new LinkedHashMap<>();
    public final LinkedHashSet<String> queued = new LinkedHashSet<>();
    public final LinkedHashSet<String> deferred = new LinkedHashSet<>();
    // Station favorites, scores and hidden calls, saved with the radio setup under the queue lock.
    public StationPreferences preferences = new StationPreferences();
    // The start of the newest decode batch the queue took, and when it last handed a decode time to
    // the remote store (0 until then).
    public long slotStart;
    /**
     * syncRemote only ever raises it to the larger of its value and the new time, so it never
     * moves backward.
     */
    public long syncTime;
    // The dial frequency the queue operates on, in Hz; 0 while the radio has not reported one.
    public long frequency;
    /** The reply filter: an entry the CQ overrides suppress at that time is not answered. */
    public final ReplyFilter filter = new ReplyFilter();

    /**
     * One empty map serves as every table of the resolver, so callsign lookups start without data.
     */
    public QsoQueueManager() {
        Map map = Collections.EMPTY_MAP;
        callsignResolver = new Geography(map, map, map, new PinnedDxccTable(map, map));
    }

    /**
     * Returns the session on entry whose log entry has the same recordId as record, or null when
     * entry is null or nothing matches; record must not be null once a session with a log entry is
     * reached.
     */
    public static QsoSession2 findSlot(RadioQso entry, QsoRecord2 record) {
        if (entry != null) {
            for (Object o : Collections.unmodifiableList(entry.transmissions)) {
                QsoSession2 tx = (QsoSession2) o;
                QsoRecord2 logEntry = tx.logEntry;
                if (logEntry != null && record.recordId.equals(logEntry.recordId)) {
                    return tx;
                }
            }
        }
        return null;
    }

    /**
     * pendingMessages stays free of duplicates by dedupeKey: a record whose key is already present
     * is dropped, a null record does nothing, and the check is a linear scan of the list.
     */
    public static void addUniqueRecord(RadioQso entry, QsoRecord2 record) {
        ArrayList pending = entry.pendingMessages;
        if (record == null) {
            return;
        }
        for (Object o : pending) {
            if (((QsoRecord2) o).dedupeKey().equals(record.dedupeKey())) {
                return;
            }
        }
        pending.add(record);
    }

    /**
     * Each non-null, non-blank call is trimmed and upper-cased with Locale.US before it is added;
     * calls that normalize to the same text collapse into one set element.
     */
    public static void addNormalizedCalls(LinkedHashSet<String> out, ArrayList<String> calls) {
        for (String c : calls) {
            if (c != null && !c.trim().isEmpty()) {
                out.add(c.trim().toUpperCase(Locale.US));
            }
        }
    }

    /**
     * Clamped at 0 so a small clock value cannot give a negative cutoff; nowMs 10,000,000 gives
     * 2,800,000, while nowMs 5,000,000 gives 0.
     */
    public static long twoHourCutoff(long nowMs) {
        return Math.max(0L, nowMs - TWO_HOURS_MS);
    }

    // Key format: MODE|BAND|CALL, with "NONE" for a missing band.
    public static String buildKey(FtMode rxBand, Band rxMode, String callsign) {
        // A null FtMode leaves the first field empty, and the call passes through normalizeCall,
        // so " ab1c " and "AB1C" produce the same key.
        return (rxBand == null ? "" : rxBand.name()) + "|"
                + (rxMode == null ? "NONE" : rxMode.name()) + "|"
                + normalizeCall(callsign);
    }

    /**
     * Used with startsWith on entriesByKey keys by setBand and restoreEscrowEntries to select the
     * entries of one mode and band.
     */
    public static String buildKeyPrefix(FtMode rxBand, Band rxMode) {
        return CodeUtils.appendTwo(new StringBuilder().append(rxBand == null ? "" : rxBand.name()).append("|"),
                rxMode == null ? "NONE" : rxMode.name(), "|");
    }

    /**
     * Locale.US keeps upper-casing independent of the device locale; null becomes "", which
     * callers treat as no call.
     */
    public static String normalizeCall(String callsign) {
        if (callsign == null) {
            return "";
        }
        return callsign.trim().toUpperCase(Locale.US);
    }

    /**
     * Matches a session by its id; a null entry or a null or empty label returns null without
     * scanning.
     */
    public static QsoSession2 findEntrySlot(RadioQso spot, String label) {
        if (spot != null && label != null && !label.isEmpty()) {
            for (Object o : spot.transmissions) {
                QsoSession2 t = (QsoSession2) o;
                if (label.equals(t.id)) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Returns the hunter's view of a CQ caller at now, or null unless the call is in cqCalls, its
     * entry's CQ belongs to the current generation, it has CQ text, and the timing queue does not
     * block it. The call is looked up exactly as passed, without normalization.
     */
    public final synchronized SpotRecord8 snapshotEntry(long now, String callsign) {
        if (!cqCalls.contains(callsign)) {
            return null;
        }
        RadioQso entry = entriesByCall.get(callsign);
        if (entry != null && entry.cqSnr == generation) {
            String cqText = entry.cqText;
            if (cqText != null && !cqText.isEmpty()
                    && !timingFor(entry).isBlocking(entry.cqTime, now, entry.ftMode)) {
                String potaReference = "";
                SpotInfo2 pota;
                // The POTA reference is filled only while the spot is recent and attached;
                // otherwise it stays "".
                if (entry.isPotaRecent(now) && (pota = entry.primaryWindow) != null) {
                    potaReference = pota.reference;
                }
                String sotaGrid = "";
                SpotRecord2 sota;
                if (entry.isSotaRecent(now) && (sota = entry.secondaryWindow) != null) {
                    sotaGrid = sota.fullGrid();
                }
                // The scorer's checker (its view) gives the policy verdict; code 3 is a refusal.
                Outcome decision = scorer.resolveRow(entry);
                String policyReason = decision.code == PolicyDecision.REFUSED ? decision.text : "";
                // A reserved (AP/unknown) frame always holds. An AP_POLICY frame holds only outside automatic
                // mode.
                boolean held = entry.messageType.reserved || (entry.messageType == FrameKind.AP_POLICY && !isAutomatic());
                // Suppression here combines the CQ overrides at now with the ignore store; it is
                // reported in the snapshot rather than hiding the entry.
                boolean suppressed = settings.isSuppressed(entry, now) || isIgnored(entry.callsign);
                int cqCount = entry.cqCount;
                EventQueue timing = timingFor(entry);
                long cqStart = entry.cqTime;
                long start = timing.startMs;
                long end;
                // The end is reported only for a sane window: a positive start no earlier than the
                // CQ and an end after the start; cqTime 1000 with start 900 gives end 0.
                if (start <= 0L || start < cqStart || (end = timing.endMs) <= start) {
                    end = 0L;
                }
                boolean potaRecent = entry.isPotaRecent(now);
                EventQueue ackTiming = timingFor(entry);
                // Acknowledged means the last acknowledgement is newer than the last clear;
                // lastAckMs 0 always gives false.
                boolean acknowledged = ackTiming.lastAckMs > 0L && ackTiming.lastAckMs > ackTiming.clearedMs;
                return new SpotRecord8(entry.callsign, entry.cqTime, entry.lastCqTime, entry.lastText,
                        potaReference, sotaGrid, policyReason, entry.lastStation, entry.primaryScore, held, suppressed,
                        cqCount, end, potaRecent, acknowledged);
            }
        }
        return null;
    }

    public final EventQueue timingFor(RadioQso entry) {
        // Same choice as in snapshotEntry: automatic mode reads the sent-side timeline, any other
        // mode the received one.
        if (isAutomatic()) {
            return entry.sentQueue;
        }
        return entry.receivedQueue;
    }

    public final synchronized void resetSession() {
        // A new cycle empties the CQ and reply lists and makes old CQs stale through the
        // generation increment in clearQueues.
        cycleCounter += 1L;
        clearQueues();
    }

    public final boolean isWorked(RadioQso spot) {
        // Worked means listed in priorityCalls; a null entry is not worked.
        return spot != null && isPriority(spot.callsign);
    }

    /**
     * The store is read under its own lock while this manager's lock is already held, so this
     * method takes the two locks in manager-then-store order. The call is passed on as given.
     */
    public final synchronized boolean isIgnored(String callsign) {
        SpotCacheManager store = this.ignoreStore;
        if (store != null) {
            boolean ignored;
            synchronized (store) {
                ignored = store.lookup(callsign).ignored;
            }
            if (ignored) {
                return true;
            }
        }
        return false;
    }

    public final synchronized boolean isPriority(String call) {
        // The call is normalized before the lookup, so case and surrounding blanks do not matter.
        return call != null && priorityCalls.contains(normalizeCall(call));
    }

    /**
     * Looks for the caller's entry on the current band, then under the current Band for each
     * FtMode in declaration order. True when a pending record has ftMode and, if targetBand is
     * given, that band; otherwise true only for an entry with no pending records that has a
     * report. getOrCreateEntry may index a found entry into entriesByCall as a side effect.
     */
    public final synchronized boolean hasPendingReply(FtMode ftMode, Band targetBand, String callsign) {
        RadioQso spot = findEntryByCall(callsign);
        if (spot == null) {
            for (FtMode candidate : FtMode.values()) {
                spot = getOrCreateEntry(candidate, mode, callsign, false);
                if (spot != null) {
                    break;
                }
            }
        }
        if (spot != null) {
            ArrayList pending = spot.pendingMessages;
            for (Object o : pending) {
                QsoRecord2 record = (QsoRecord2) o;
                if (record.mode.toRigMode() != ftMode) {
                    continue;
                }
                Band recordBand = Band.fromName(record.bandName);
                if (targetBand == null || recordBand == targetBand) {
                    return true;
                }
            }
            // Reached when no record matched: an empty list with hasReport gives true, while a
            // list holding only non-matching records gives false.
            return pending.isEmpty() && spot.hasReport;
        }
        return false;
    }

    /**
     * Detaches every session on any stored entry whose log entry is the same QSO as spot, marks
     * those sessions pending again, and then persists at messageMs.
     */
    public final synchronized void clearTransmissionsFor(QsoRecord2 spot, long messageMs) {
        if (spot == null) {
            return;
        }
        for (RadioQso entry : entriesByKey.values()) {
            for (Object o : entry.transmissions) {
                QsoSession2 tx = (QsoSession2) o;
                QsoRecord2 logEntry = tx.logEntry;
                if (logEntry != null && logEntry.isSameQsoAs(spot)) {
                    tx.logEntry = null;
                    tx.pending = true;
                }
            }
        }
        syncRemote(messageMs);
    }

    /**
     * A logged QSO was deleted, so it no longer counts as worked: every session that holds it as
     * its log entry goes back to pending, and it leaves the entries' pending records. Matched by
     * record id, and by isSameQsoAs when the entry carries its record.
     */
    public final synchronized void markDeleted(QsoEntry qso, long now) {
        if (qso == null) {
            return;
        }
        // One matcher serves as the removeIf predicate for pending records and as the test for
        // each session's log entry.
        ItemMatcher matcher = new ItemMatcher(3, qso);
        for (RadioQso entry : entriesByKey.values()) {
            entry.pendingMessages.removeIf(matcher);
            for (Object o : entry.transmissions) {
                QsoSession2 tx = (QsoSession2) o;
                if (tx.logEntry != null && matcher.test(tx.logEntry)) {
                    tx.logEntry = null;
                    tx.pending = true;
                }
            }
        }
        // Persisting needs a positive time; now 0 or a missing client skips it.
        syncRemote(now);
    }

    /**
     * Returns the best filtered reply whose call differs from the given one and is not worked;
     * comparison is exact after trimming and upper-casing, unlike findReplyTarget, which uses
     * callsignsMatch.
     */
    public final synchronized RadioQso findOtherReply(String callsign) {
        String call = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
        for (RadioQso entry : collectReplies(effectiveNow(), true)) {
            if (!entry.callsign.equals(call) && !isWorked(entry)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Walks the CQ candidates best first and skips the given call; reserved and AP_POLICY tiers
     * pass only when decodeMode is AUTOMATIC. Candidates are filtered at the wall-clock time, not
     * effectiveNow.
     */
    public final synchronized CqMessage findCqCandidate(String callsign, ApDecodeMode decodeMode) {
        String call = normalizeCall(callsign);
        for (RadioQso entry : collectCandidates(cqCalls, Clock.current.getAsLong())) {
            if (!entry.callsign.equals(call)
                    && (!entry.messageType.reserved && entry.messageType != FrameKind.AP_POLICY || decodeMode == ApDecodeMode.AUTOMATIC)) {
                return CqMessage.fromRadioQso(entry);
            }
        }
        return null;
    }

    /**
     * The first filtered, unworked reply that is not the given station by callsignsMatch, or null.
     */
    public final synchronized CqMessage findReplyTarget(String callsign) {
        for (RadioQso entry : collectReplies(effectiveNow(), true)) {
            if (!CallsignUtils.callsignsMatch(entry.callsign, callsign) && !isWorked(entry)) {
                return CqMessage.fromRadioQso(entry);
            }
        }
        return null;
    }

    /**
     * Not synchronized; callers inside synchronized methods reach it with the manager lock held. A
     * failing clock yields the time -1, and runtime exceptions or linkage errors from the clock or
     * the cancel action are caught so queue updates carry on.
     */
    public final void logEvent(DecodeAction kind) {
        CancelableClock clock = this.eventSink;
        long at = -1L;
        try {
            at = clock.clock.getAsLong();
        } catch (RuntimeException | LinkageError e) {
        }
        clock.state.updateAndGet(new ChangeUpdate(at, kind));
        try {
            clock.cancelAction.run();
        } catch (RuntimeException | LinkageError e) {
        }
    }

    /**
     * A blank call returns null; otherwise the first filtered reply with exactly this call, a
     * report flag and a report message type.
     */
    public final synchronized RadioQso findReportingReply(String callsign) {
        String call = normalizeCall(callsign);
        if (call.isEmpty()) {
            return null;
        }
        for (RadioQso entry : collectReplies(effectiveNow(), true)) {
            if (call.equals(entry.callsign) && entry.hasReport && entry.mode.isReport()) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Does nothing without a client or with a non-positive time. syncTime is raised under the
     * lock; requestPersist then runs still holding the manager lock whenever the caller held it,
     * as the synchronized callers here do, and its runtime exceptions or linkage errors are
     * caught.
     */
    public final void syncRemote(long messageMs) {
        RadioOperatingController client = remoteClient;
        if (client != null && messageMs > 0L) {
            synchronized (this) {
                syncTime = Math.max(syncTime, messageMs);
            }
            try {
                client.requestPersist(messageMs);
            } catch (RuntimeException | LinkageError e) {
            }
        }
    }

    /**
     * Returns 2 for a call whose entry has a recent POTA spot at now and 0 for an unknown call.
     */
    public final synchronized int potaStatus(long now, String callsign) {
        RadioQso entry = findEntryByCall(callsign);
        if (entry != null) {
            if (entry.isPotaRecent(now)) {
                return 2;
            }
            return entry.isPotaRecent(now) ? 1 : 0;
        }
        return 0;
    }

    /**
     * Not synchronized; it runs through removeExpired inside processDecodes under the lock. Staged
     * calls are skipped; for the others, sessions and pending records are trimmed against the
     * two-hour cutoff, and the entry is dropped when no remaining session passes the
     * FilterPredicate check and its latest activity is at or before the cutoff.
     */
    public final void pruneStale(long messageMs) {
        long cutoff = twoHourCutoff(messageMs);
        Iterator<Map.Entry<String, RadioQso>> iterator = entriesByKey.entrySet().iterator();
        while (iterator.hasNext()) {
            RadioQso entry = iterator.next().getValue();
            String call = entry.callsign;
            ArrayList transmissions = entry.transmissions;
            if (pendingCalls.contains(call)) {
                continue;
            }
            transmissions.removeIf(new StaleEntryFilter(7, cutoff));
            entry.pendingMessages.removeIf(new StaleEntryFilter(8, cutoff));
            if (!transmissions.stream().anyMatch(new FilterPredicate(8))
                    && StationUtils.latestActivityMillis(entry) <= cutoff) {
                iterator.remove();
                // The call index and lists are cleared only when they point at this very entry, so
                // the same call indexed from another key survives.
                if (entriesByCall.get(call) == entry) {
                    entriesByCall.remove(call);
                    cqCalls.remove(call);
                    replyCalls.remove(call);
                }
            }
        }
    }

    /**
     * Entries not heard for more than 30 minutes (1,800,000 ms) and without an active transmission
     * leave the call index and both lists, with CQ and reply times reset; they stay in
     * entriesByKey until pruneStale's two-hour rule applies. Heard at 0 and checked at 1,800,001
     * means expired. Calls are collected first so the index is not changed while being iterated.
     */
    public final void removeExpired(long now) {
        ArrayList<String> expired = new ArrayList<>();
        for (RadioQso entry : entriesByCall.values()) {
            if (now - entry.lastHeardTime > 30L * 60L * 1000L && entry.activeTransmission() == null) {
                expired.add(entry.callsign);
            }
        }
        for (String call : expired) {
            RadioQso removed = entriesByCall.remove(call);
            if (removed != null) {
                removed.lastCqTime = 0L;
                removed.lastReplyTime = 0L;
            }
            cqCalls.remove(call);
            replyCalls.remove(call);
        }
        pruneStale(now);
    }

    public final synchronized List<CoroutineJob> getDecodeRows() {
        // With the filter off the threshold is 0, so any session or record with a positive time is
        // listed.
        long threshold = ageFilterEnabled ? twoHourCutoff(Clock.current.getAsLong()) : 0L;
        ArrayList<CoroutineJob> result = new ArrayList<>();
        for (RadioQso entry : entriesByKey.values()) {
            // Records already shown through a session are not listed a second time.
            LinkedHashSet<Object> seen = new LinkedHashSet<>();
            for (Object o : Collections.unmodifiableList(entry.transmissions)) {
                QsoSession2 tx = (QsoSession2) o;
                // A session at or before the threshold is left out, and its log entry is then not
                // marked as seen, so that record may still be listed from pendingMessages.
                if (tx.latestRxTime <= threshold) {
                    continue;
                }
                QsoRecord2 logEntry = tx.logEntry;
                if (logEntry != null) {
                    seen.add(logEntry.dedupeKey());
                }
                result.add(CoroutineJob.fromSession(entry.callsign, tx));
            }
            for (Object o : entry.pendingMessages) {
                QsoRecord2 rx = (QsoRecord2) o;
                if (rx != null && rx.endMillis > threshold && !seen.contains(rx.dedupeKey())) {
                    result.add(CoroutineJob.fromRecord(rx));
                }
            }
        }
        result.sort(new RowComparators(15));
        // Read-only view of a new list, built and sorted under the lock.
        return Collections.unmodifiableList(result);
    }

    public final synchronized CqMessage getCallTarget(String callsign) {
        // The entry comes from the current band's index; an unknown call passes null to
        // fromRadioQso.
        return CqMessage.fromRadioQso(findEntryByCall(callsign));
    }

    /**
     * Looks in the unfiltered reply queue first, then the CQ candidates; the reply text is
     * computed at effectiveNow while the candidate text uses the given now.
     */
    public final synchronized String explainPlacement(long now, String callsign) {
        for (RadioQso entry : getActiveReplies()) {
            if (CallsignUtils.callsignsMatch(entry.callsign, callsign)) {
                return CallsignUtils.describeReply(entry, effectiveNow());
            }
        }
        for (RadioQso entry : collectCandidates(cqCalls, Clock.current.getAsLong())) {
            if (CallsignUtils.callsignsMatch(entry.callsign, callsign)) {
                return describeCandidate(entry, now);
            }
        }
        return "Not in the current caller or CQ candidate queues.";
    }

    /**
     * Not synchronized; callers hold the lock. Calls without an indexed entry are skipped.
     */
    public final ArrayList<RadioQso> collectCandidates(LinkedHashSet<String> calls, long now) {
        ArrayList<RadioQso> list = new ArrayList<>();
        for (String call : calls) {
            RadioQso entry = entriesByCall.get(call);
            if (entry != null) {
                list.add(entry);
            }
        }
        // Returns the stored entries themselves, filtered and then sorted.
        // Snoozed calls and hidden activities (the CQ overrides) leave the candidates, as do ignored calls.
        list.removeIf(entry -> settings.isSuppressed(entry, now));
        list.removeIf(new ManagerPredicates(10, this));
        list.sort(new SpotOrderComparator(this, now));
        return list;
    }

    // The decision context is the session's next-message record: text is the callsign, source the
    // mode, tag the transmission id, primaryValue the generation and secondaryValue the time.
    public final boolean recordAction(SpotRecord context, String exactStatus) {
        RadioOperatingController client;
        synchronized (this) {
            // The band-less key is tried before each Band, as findSession does.
            QsoSession2 match = findSession(context.text, context.source, context.tag);
            if (match == null) {
                return false;
            }
            match.addContext(context.secondaryValue, exactStatus);
            syncRemote(context.secondaryValue);
            client = remoteClient;
        }
        if (client != null) {
            try {
                String transmissionId = context.tag;
                long at = context.secondaryValue;
                // The same stored-timeline context append that RadioTask queues for RX decisions.
                final RadioOperatingController remote = client;
                client.enqueue(new TaskRunnable6(client, transmissionId, at, exactStatus, 7),
                        error -> remote.log("QSO decision context was not stored: " + error));
            } catch (RuntimeException | LinkageError e) {
            }
        }
        return true;
    }

    /**
     * Kind 2 with primaryValue 5 and secondaryValue 1700 records
     * "QSO_DECISION|KIND=STOP_QSO|GENERATION=5|AT=1700". A null or unusable context, or kind 0,
     * records nothing and returns false.
     */
    public final boolean recordDecision(SpotRecord context, int kind) {
        if (context != null && context.isUsable() && kind != 0) {
            StringBuilder builder = new StringBuilder("QSO_DECISION|KIND=");
            String name;
            switch (kind) {
                case 1:
                    name = "GLOBAL_STOP";
                    break;
                case 2:
                    name = "STOP_QSO";
                    break;
                case 3:
                    name = "HUNTER_ADVANCE";
                    break;
                case 4:
                    name = "SKIP_STATION";
                    break;
                case 5:
                    name = "SKIP_STEP";
                    break;
                case 6:
                    name = "TARGET_SWITCH";
                    break;
                case 7:
                    name = "DUPLICATE_SUPPRESSED";
                    break;
                case 8:
                    name = "HOLD_BACKGROUND";
                    break;
                case 9:
                    name = "HOLD_OPERATOR_HOLD";
                    break;
                case 10:
                    name = "HOLD_SWR_PROTECTION";
                    break;
                case 11:
                    name = "HOLD_TRANSMIT_BUSY";
                    break;
                case 12:
                    name = "HOLD_RADIO_NOT_READY";
                    break;
                case 13:
                    name = "HOLD_NO_TRANSMIT_CONTROL";
                    break;
                case 14:
                    name = "HOLD_NO_DRAFT";
                    break;
                case 15:
                    name = "HOLD_NO_CAT_DEVICE";
                    break;
                case 16:
                    name = "HOLD_CAT_PERMISSION";
                    break;
                case 17:
                    name = "HOLD_NO_TX_AUDIO";
                    break;
                default:
                    throw null;
            }
            return recordAction(context, builder.append(name).append("|GENERATION=").append(context.primaryValue)
                    .append("|AT=").append(context.secondaryValue).toString());
        }
        return false;
    }

    /**
     * Restores saved entries that have a mode and activity after the two-hour cutoff, reattaches
     * their saved sessions found under the same key with latest RX time at or after the cutoff,
     * refreshes geography and stores them under their key, replacing any entry already there. The
     * call index is then rebuilt when a band is set.
     */
    public final synchronized void restoreEscrowEntries(
            ArrayList<RadioQso> entries, LinkedHashMap<String, List<QsoSession2>> txMap, long now) {
        long threshold = twoHourCutoff(now);
        // The change event is logged before the remote client is detached.
        logEvent(DecodeAction.CONTEXT);
        RadioOperatingController previousRemoteClient = remoteClient;
        remoteClient = null;
        try {
            for (RadioQso entry : entries) {
                if (entry != null && entry.ftMode != null && StationUtils.latestActivityMillis(entry) > threshold) {
                    String mapKey = buildKey(entry.ftMode, entry.band, entry.callsign);
                    List<QsoSession2> recovered = txMap.get(mapKey);
                    if (recovered != null) {
                        for (QsoSession2 tx : recovered) {
                            // The session test uses >= while the entry test uses >, so a session
                            // exactly at the cutoff is kept while an entry exactly at it is not.
                            if (tx != null && tx.latestRxTime >= threshold) {
                                entry.transmissions.add(tx);
                            }
                        }
                    }
                    entry.applyLookup(callsignResolver);
                    entriesByKey.put(mapKey, entry);
                }
            }
            if (band != null) {
                entriesByCall.clear();
                String prefix = buildKeyPrefix(band, mode);
                for (Map.Entry<String, RadioQso> entry : entriesByKey.entrySet()) {
                    if (entry.getKey().startsWith(prefix)) {
                        entriesByCall.put(entry.getValue().callsign, entry.getValue());
                    }
                }
            }
            // Incremented even when no entry was restored.
            revision += 1L;
        } finally {
            remoteClient = previousRemoteClient;
        }
    }

    /**
     * Handles a single-candidate batch on the current band whose candidate tier is OPERATOR. If
     * that caller was last heard in a cycle starting after the batch start, its entry is returned
     * at once; otherwise the batch is processed first and the entry looked up again. Any other
     * batch gives null.
     */
    public final synchronized CqMessage findPriorityReply(SpotWindow config, String transmissionText, boolean ftFilter) {
        if (isActiveFor(config) && config.spots.size() == 1) {
            Candidate uc = (Candidate) config.spots.get(0);
            String caller = uc.note;
            if (caller != null && uc.tier == FrameKind.OPERATOR) {
                RadioQso entry = getOrCreateEntry(config.mode, mode, caller, false);
                if (entry != null && CallsignUtils.cycleStart(entry.lastHeardTime, config.mode) > config.startedMillis) {
                    return CqMessage.fromRadioQso(entry);
                }
                processDecodes(config, transmissionText, ftFilter);
                entry = getOrCreateEntry(config.mode, mode, uc.note, false);
                return CqMessage.fromRadioQso(entry);
            }
            return null;
        }
        return null;
    }

    public final synchronized CallDirection findTransmissionFor(long now, FtMode ftMode, CqMessage partial) {
        // A null partial gives null; a lookup never creates an entry here.
        RadioQso entry = partial == null ? null : getOrCreateEntry(ftMode, mode, partial.callsign, false);
        QsoSession2 match = entry == null ? null : entry.activeTransmission();
        // The active session's role is returned only when it matches the reply at now in this
        // mode.
        return match != null && match.matchesReply(now, ftMode, partial) ? match.role : null;
    }

    /**
     * A null current band or mode acts as a wildcard, and a null target mode matches any mode;
     * with the band unset every target passes.
     */
    public final synchronized boolean matchesBandMode(FtMode targetBand, Band targetMode) {
        FtMode currentBand = this.band;
        if (currentBand == null || targetBand == currentBand) {
            if (targetMode != null) {
                Band currentMode = this.mode;
                if (currentMode != null && targetMode != currentMode) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public final synchronized CallDirection findActiveRole(String callsign, FtMode windowMode) {
        // Role of the active session only while it is awaiting a message in windowMode.
        RadioQso entry = getOrCreateEntry(windowMode, mode, callsign, false);
        QsoSession2 candidate = entry == null ? null : entry.activeTransmission();
        return candidate != null && candidate.isAwaitingMessage(windowMode) ? candidate.role : null;
    }

    public final synchronized boolean isActiveFor(SpotWindow config) {
        return config != null && matchesBandMode(config.mode, config.band);
    }

    public final synchronized CallDirection findRoleForTarget(CqMessage partial, FtMode ftMode) {
        // An empty transmission text gives null. When the partial carries tags, the matched
        // session must also be the active one.
        if (partial != null && !partial.transmissionText.isEmpty()) {
            RadioQso spot = getOrCreateEntry(ftMode, mode, partial.callsign, false);
            QsoSession2 match = findEntrySlot(spot, partial.transmissionText);
            return match != null && match.isAwaitingMessage(ftMode)
                    && (partial.tags.isEmpty() || spot.activeTransmission() == match) ? match.role : null;
        }
        return null;
    }

    /**
     * "" when the call has no active session or its session is in another mode.
     */
    public final synchronized String getTransmissionText(String callsign, FtMode ftMode) {
        RadioQso entry = getOrCreateEntry(ftMode, mode, callsign, false);
        QsoSession2 active = entry == null ? null : entry.activeTransmission();
        return active != null && active.mode == ftMode ? active.id : "";
    }

    /**
     * The transmission whose id is text on the entry for callsign in ftMode on the current band,
     * or null. Callers that go on to change the slot hold this manager's lock, as the lookup does.
     */
    public final synchronized QsoSession2 findTransmissionByText(String callsign, FtMode ftMode, String text) {
        RadioQso entry = getOrCreateEntry(ftMode, mode, callsign, false);
        return entry == null ? null : findEntrySlot(entry, text);
    }

    /**
     * Rebuilds a message for a suspended job only when the job's mode is current and the stored
     * session matches it: same entry band, still awaiting a message, same id and same label, with
     * progress options to supply channel and length. Any mismatch gives null.
     */
    public final synchronized CqMessage resumeSuspended(CoroutineJob transmission, FtMode currentFt) {
        if (transmission.state == ProgressState2.SUSPENDED
                && !transmission.transmissionText.isEmpty()
                && transmission.mode == currentFt) {
            RadioQso entry = getOrCreateEntry(currentFt, mode, transmission.callsign, false);
            QsoSession2 active = findEntrySlot(entry, transmission.transmissionText);
            CqMessage result = null;
            if (entry != null
                    && entry.band == mode
                    && active != null
                    && active.isAwaitingMessage(currentFt)
                    && transmission.transmissionText.equals(active.id)
                    && transmission.text.equals(active.label)) {
                OperatorProfile options = active.progress;
                if (options != null) {
                    result = new CqMessage(entry, currentFt, options.channel, options.maxLength, active.id, "");
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Looks up spots by the exact call, then by CallsignUtils.baseCall when that differs and
     * nothing was found. Each found spot adds a context log entry, so every call appends new
     * entries.
     */
    public final void applySpotData(RadioQso spot, String message) {
        String call = normalizeCall(message);
        spot.primaryWindow = potaSpots.get(call);
        spot.secondaryWindow = sotaSpots.get(call);
        String base = CallsignUtils.baseCall(call);
        if (spot.primaryWindow == null && !base.equals(call)) {
            spot.primaryWindow = potaSpots.get(base);
        }
        if (spot.secondaryWindow == null && !base.equals(call)) {
            spot.secondaryWindow = sotaSpots.get(base);
        }
        SpotInfo2 pota = spot.primaryWindow;
        if (pota != null) {
            spot.addLogEntry(pota.lastSeenMillis, LogChannel.CONTEXT, "POTA spot ".concat(pota.getLocationLabel()));
        }
        SpotRecord2 sota = spot.secondaryWindow;
        if (sota != null) {
            spot.addLogEntry(sota.timeMillis, LogChannel.CONTEXT, "SOTA spot ".concat(sota.summaryText()));
        }
    }

    /**
     * Prefers the newest decode time so queue ordering follows radio time; before any decode, or
     * after setBand, it uses the clock.
     */
    public final synchronized long effectiveNow() {
        long time = this.decodeTime;
        return time <= 0L ? Clock.current.getAsLong() : time;
    }

    /**
     * Sets the match on every stored entry of the call on any band. Only a change bumps revision
     * and persists, at the match time or the clock when that time is not positive.
     */
    public final synchronized void applyLogbookMatch(LogbookMatch match, String callsign) {
        if (match == null) {
            return;
        }
        String call = normalizeCall(callsign);
        boolean changed = false;
        for (RadioQso entry : entriesByKey.values()) {
            if (entry.callsign.equals(call)) {
                entry.logbookMatch = match;
                changed = true;
            }
        }
        if (changed) {
            revision += 1L;
            long at = match.timestamp;
            syncRemote(at <= 0L ? Clock.current.getAsLong() : at);
        }
    }

    /**
     * Takes a station off the queue: its entries under every band key, the callsign index and the
     * call lists. Returns whether anything was queued for it.
     */
    public final synchronized boolean remove(String callsign) {
        // Normalizing first lets any case or padding remove the station; a blank call removes
        // nothing.
        String call = normalizeCall(callsign);
        if (call.isEmpty()) {
            return false;
        }
        boolean removed = entriesByCall.remove(call) != null;
        // Removes the station's entries under every key, not only the current band.
        removed |= entriesByKey.values().removeIf(entry -> call.equals(entry.callsign));
        removed |= cqCalls.remove(call);
        removed |= replyCalls.remove(call);
        removed |= pendingCalls.remove(call);
        if (removed) {
            logEvent(DecodeAction.CONTEXT);
            revision += 1L;
        }
        return removed;
    }

    /** How many messages from the call have been decoded into its queue entry; 0 if not queued. */
    public final synchronized int historyCount(String callsign) {
        // Only the current band's entry is consulted.
        RadioQso entry = entriesByCall.get(normalizeCall(callsign));
        return entry == null ? 0 : entry.rxCount;
    }

    /** Attaches a callbook record to every queued entry of its call. */
    public final synchronized void applyCallData(QrzRecord record, String callsign) {
        // A null record or blank call changes nothing.
        String call = normalizeCall(callsign);
        if (record == null || call.isEmpty()) {
            return;
        }
        boolean changed = false;
        for (RadioQso entry : entriesByKey.values()) {
            if (call.equals(entry.callsign) && entry.locator != record) {
                entry.locator = record;
                changed = true;
            }
        }
        // Also covers an indexed entry that is not the same object as any stored under a key.
        RadioQso indexed = entriesByCall.get(call);
        if (indexed != null && indexed.locator != record) {
            indexed.locator = record;
            changed = true;
        }
        if (changed) {
            revision += 1L;
        }
    }

    /**
     * Builds a preview for an incoming message: an indexed entry is reused, while an unknown
     * caller gets a fresh entry that is not put in any map. The flag passed to copyWithSpot is
     * true only when the normalized myCall is non-empty and equals the normalized target.
     */
    public final synchronized RadioQso previewEntry(Candidate message, String myCall) {
        if (message != null) {
            String caller = message.note;
            if (caller != null) {
                RadioQso entry = entriesByCall.get(caller.trim().toUpperCase(Locale.US));
                if (entry == null) {
                    entry = new RadioQso(message.note.trim().toUpperCase(Locale.US));
                    entry.applySpot(message);
                }
                return entry.copyWithSpot(message, !DecodeClassifier.normalize(myCall).isEmpty()
                        && DecodeClassifier.normalize(myCall).equals(DecodeClassifier.normalize(message.target)));
            }
        }
        return null;
    }

    /**
     * Not synchronized; callers hold the lock. hasReport and hasAck are never both true.
     */
    public final void updateFlags(RadioQso spot) {
        spot.hasReport = priorityCalls.contains(spot.callsign);
        spot.hasAck = !spot.hasReport && secondaryCalls.contains(spot.callsign);
    }

    /**
     * A no-op for the same band. The change event and clearTimestamps come first, while the old
     * index still holds the leaving band's entries; then counters move, the index is rebuilt from
     * keys with the new prefix, refreshing flags and spot data, and both lists, decodeTime and
     * slotStart are reset.
     */
    public final synchronized void setBand(FtMode nextBand) {
        if (nextBand == band) {
            return;
        }
        logEvent(DecodeAction.CONTEXT);
        clearTimestamps();
        band = nextBand;
        cycleCounter += 1L;
        generation += 1L;
        entriesByCall.clear();
        String prefix = buildKeyPrefix(nextBand, mode);
        for (Map.Entry<String, RadioQso> entry : entriesByKey.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                entriesByCall.put(entry.getValue().callsign, entry.getValue());
                updateFlags(entry.getValue());
                applySpotData(entry.getValue(), entry.getValue().callsign);
            }
        }
        cqCalls.clear();
        replyCalls.clear();
        decodeTime = 0L;
        slotStart = 0L;
        revision += 1L;
    }

    /** The stored-plan key prefix of a mode and band, in buildKey's MODE|BAND| form. */
    public static String keyPrefix(FtMode ftMode, Band band) {
        return buildKeyPrefix(ftMode, band);
    }

    /** Records the change before the plan switches band, as setBand does. */
    public final void flush(DecodeAction kind) {
        logEvent(kind);
    }

    /** Drops the pending calls and the RX timestamps of the band being left. */
    public final synchronized void clearPending() {
        clearTimestamps();
        pendingCalls.clear();
    }

    /**
     * A stored entry back on its band: its station is live again in the decode queue. Nothing is
     * created while no mode is chosen.
     */
    public final synchronized void restoreEntry(QueueEntry entry) {
        // Created under band and currentBand; getOrCreateEntry also indexes it when currentBand
        // equals mode.
        RadioQso spot = getOrCreateEntry(band, currentBand, entry.callsign, true);
        if (spot != null) {
            updateFlags(spot);
        }
    }

    /** Indexes the live station of a restored entry by its call, as setBand rebuilds the index. */
    public final synchronized void indexEntry(QueueEntry entry, String key) {
        // key is used as the call, and nothing is created when no entry exists.
        RadioQso spot = getOrCreateEntry(band, currentBand, key, false);
        if (spot != null) {
            entriesByCall.put(spot.callsign, spot);
            applySpotData(spot, spot.callsign);
        }
    }

    /**
     * Replaces the worked records: every entry's pending records are cleared, and a null list
     * stops there. Each record newer than the cutoff lands on the entry for its rig mode and band,
     * created if needed even on another band; records without a rig mode are skipped. Missing grid
     * and band are filled and lastHeardTime only advances.
     */
    public final synchronized void setWorkedRecords(List records) {
        logEvent(DecodeAction.WORKED);
        for (RadioQso entry : entriesByKey.values()) {
            entry.pendingMessages.clear();
        }
        if (records == null) {
            return;
        }
        long cutoff = ageFilterEnabled ? twoHourCutoff(Clock.current.getAsLong()) : 0L;
        for (Object o : records) {
            QsoRecord2 record = (QsoRecord2) o;
            if (record != null && record.endMillis > cutoff) {
                FtMode recordMode = record.mode.toRigMode();
                if (recordMode == null) {
                    continue;
                }
                Band recordBand = Band.fromName(record.bandName);
                RadioQso entry = getOrCreateEntry(recordMode, recordBand, record.callsign, true);
                String grid = entry.lastGrid;
                if ((grid == null || grid.isEmpty()) && !record.grid.isEmpty()) {
                    entry.lastGrid = record.grid;
                }
                entry.lastHeardTime = Math.max(entry.lastHeardTime, record.endMillis);
                if (entry.band == null) {
                    entry.band = recordBand;
                }
                entry.applyLookup(callsignResolver);
                // Duplicate records by dedupeKey are dropped here.
                addUniqueRecord(entry, record);
                entry.hasSignalReport = true;
            }
        }
    }

    public final synchronized void setSettings(CqOverrides nextProvider) {
        // ReplyFilter reads the new overrides on its next check.
        settings = nextProvider;
        revision += 1L;
    }

    public final boolean isAutomatic() {
        try {
            if (modeSupplier.get() == ApDecodeMode.AUTOMATIC) {
                return true;
            }
        } catch (RuntimeException | LinkageError e) {
        }
        return false;
    }

    /**
     * Returns 2 for a call whose entry has a recent SOTA spot at now and 0 for an unknown call.
     */
    public final synchronized int sotaStatus(long now, String callsign) {
        RadioQso entry = findEntryByCall(callsign);
        if (entry != null) {
            if (entry.isSotaRecent(now)) {
                return 2;
            }
            return entry.isSotaRecent(now) ? 1 : 0;
        }
        return 0;
    }

    /**
     * Gathers callers in the batch that addressed targetCall and are already in replyCalls, then
     * returns a copy of the first unworked one in filtered reply order. A null batch or blank
     * target leaves the set empty, giving null.
     */
    public final synchronized RadioQso pickPriorityCandidate(SpotWindow batch, String targetCall) {
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        String upper = normalizeCall(targetCall);
        if (batch != null && !upper.isEmpty()) {
            for (Object o : batch.spots) {
                Candidate uc = (Candidate) o;
                if (uc != null && uc.note != null && CallsignUtils.callsignsMatch(upper, uc.target)) {
                    String normalizedActiveCall = normalizeCall(uc.note);
                    if (replyCalls.contains(normalizedActiveCall)) {
                        targets.add(normalizedActiveCall);
                    }
                }
            }
        }
        for (RadioQso entry : collectReplies(effectiveNow(), true)) {
            if (!isWorked(entry) && targets.contains(entry.callsign)) {
                return entry.copy();
            }
        }
        return null;
    }

    /**
     * Trims and upper-cases the call; only the current band's entries are found.
     */
    public final synchronized RadioQso findEntryByCall(String callsign) {
        if (callsign != null) {
            return entriesByCall.get(callsign.trim().toUpperCase(Locale.US));
        }
        return null;
    }

    /**
     * Not synchronized; processDecodes calls it under the lock. The checks run in order, so a
     * worked call in replyCalls reads "closeout-only" while a worked call outside it reads
     * "excluded:already-worked". The call is used as given.
     */
    public final String explainExclusion(long now, String callsign, boolean terminalOnly) {
        RadioQso entry = entriesByCall.get(callsign);
        if (entry == null) {
            return "excluded:stale";
        }
        if (isIgnored(callsign)) {
            return "excluded:ignored";
        }
        if (pendingCalls.contains(callsign)) {
            return "excluded:pending-completion";
        }
        if (replyCalls.contains(callsign)) {
            if (isWorked(entry)) {
                return "closeout-only";
            }
            if (OperatorUtils.isStaleRecord(entry, now)) {
                return "standby";
            }
            return "queued";
        }
        if (isWorked(entry)) {
            return "excluded:already-worked";
        }
        if (terminalOnly) {
            return "excluded:terminal-only";
        }
        return "excluded:no-reply-eligibility";
    }

    /**
     * PolicyResult.NONE when no ignore store is set.
     */
    public final synchronized PolicyResult getCallState(String callsign) {
        SpotCacheManager store = this.ignoreStore;
        return store == null ? PolicyResult.NONE : store.lookup(callsign);
    }

    /**
     * Not synchronized; the public callers hold the lock. A null mode or call, or a blank call,
     * gives null. Even a plain lookup with create false puts an existing entry into entriesByCall
     * when its mode and band equal the current ones.
     */
    public final RadioQso getOrCreateEntry(FtMode decodeBand, Band decodeMode, String callsign, boolean create) {
        if (decodeBand != null && callsign != null) {
            String normalized = callsign.trim().toUpperCase(Locale.US);
            if (!normalized.isEmpty()) {
                String mapKey = buildKey(decodeBand, decodeMode, normalized);
                RadioQso entry = entriesByKey.get(mapKey);
                if (entry == null && create) {
                    entry = new RadioQso(normalized);
                    entry.ftMode = decodeBand;
                    entry.band = decodeMode;
                    entry.applyLookup(callsignResolver);
                    SpotMessage pskReport = cachedInfo.get(normalized);
                    // A cached PSK report applies only when its mode equals this band's
                    // label, ignoring case. Its time is converted from seconds to milliseconds.
                    if (pskReport != null && decodeBand.label.equalsIgnoreCase(pskReport.mode)) {
                        // For example a report stamped 120 seconds is applied at 120,000 ms.
                        entry.setPskReport(pskReport, pskReport.timestampSeconds * 1000L);
                    }
                    entriesByKey.put(mapKey, entry);
                }
                if (entry != null && decodeBand == band && decodeMode == mode) {
                    entriesByCall.put(normalized, entry);
                }
                return entry;
            }
        }
        return null;
    }

    public final synchronized int classifyCall(long now, String callsign) {
        // An unknown call passes null to the classifier.
        return scorer.classify(findEntryByCall(callsign), now);
    }

    public final synchronized SpotSummary getSpotSummary(FtMode ftMode, Band targetBand, String callsign) {
        RadioQso entry = findEntryByCall(callsign);
        // The pending-reply check is skipped when the call has no entry.
        return SpotSummary.fromSpot(entry, entry != null && hasPendingReply(ftMode, targetBand, entry.callsign),
                Clock.current.getAsLong());
    }

    /**
     * clearTimestamps must run before cqCalls is cleared, since it finds entries through the
     * lists. The generation bump makes existing CQs stale, and clearCompletion empties the reply
     * list, so revision rises twice.
     */
    public final synchronized void clearQueues() {
        if (!cqCalls.isEmpty() || !replyCalls.isEmpty()) {
            logEvent(DecodeAction.CONTEXT);
        }
        clearTimestamps();
        cqCalls.clear();
        generation += 1L;
        clearCompletion();
        revision += 1L;
    }

    /**
     * Lists suspended sessions of the given session id that are still awaiting a message on the
     * current band and mode, newest RX time first with ties by call; a null session uses the
     * defaults' id.
     */
    public final synchronized List<ResumeState> listSuspended(Activation session) {
        String sessionId = (session == null ? Activation.defaults() : session).sessionId;
        long cutoff = ageFilterEnabled ? twoHourCutoff(Clock.current.getAsLong()) : 0L;
        ArrayList<ResumeState> result = new ArrayList<>();
        for (RadioQso entry : entriesByKey.values()) {
            QsoSession2 tx = entry.activeTransmission();
            if (entry.ftMode == band
                    && entry.band == mode
                    && tx != null
                    && tx.state == ProgressState2.SUSPENDED
                    && sessionId.equals(tx.label)
                    && tx.isAwaitingMessage(band)) {
                long latest = tx.latestRxTime;
                if (latest > cutoff) {
                    result.add(new ResumeState(latest, entry.callsign, tx.label, tx.id));
                }
            }
        }
        result.sort(Comparator.comparingLong(ResumeState::lastQsoMs)
                .reversed()
                .thenComparing(ResumeState::callsign));
        return Collections.unmodifiableList(result);
    }

    /**
     * Logs only when replies were queued; reply times reset on every indexed entry.
     */
    public final synchronized void clearCompletion() {
        if (!replyCalls.isEmpty()) {
            logEvent(DecodeAction.COMPLETION);
        }
        replyCalls.clear();
        for (RadioQso entry : entriesByCall.values()) {
            entry.lastReplyTime = 0L;
        }
        revision += 1L;
    }

    /**
     * A record without an id, or with no session that logged it, returns a snapshot. Otherwise
     * each Band key is tried, then the band-less key, and the session's history is copied under
     * the lock. A found session with an empty id warns and returns null; a non-empty id gives a
     * READY diagnostic.
     */
    public final QsoDiagnostics confirmWorked(QsoRecord2 record) {
        if (record == null) {
            return null;
        }
        if (record.recordId.isEmpty()) {
            return QsoDiagnostics.snapshot(record);
        }
        String sessionId = null;
        ArrayList contextLog = null;
        synchronized (this) {
            FtMode recordMode = record.mode.toRigMode();
            if (recordMode != null) {
                for (Band candidate : Band.values()) {
                    QsoSession2 tx = findSlot(entriesByKey.get(buildKey(recordMode, candidate, record.callsign)), record);
                    if (tx != null) {
                        sessionId = tx.id;
                        contextLog = new ArrayList(Collections.unmodifiableList(tx.history));
                        break;
                    }
                }
                if (sessionId == null) {
                    QsoSession2 tx = findSlot(entriesByKey.get(buildKey(recordMode, null, record.callsign)), record);
                    if (tx != null) {
                        sessionId = tx.id;
                        contextLog = new ArrayList(Collections.unmodifiableList(tx.history));
                    }
                }
            }
        }
        if (sessionId == null) {
            return QsoDiagnostics.snapshot(record);
        }
        if (!sessionId.isEmpty()) {
            return new QsoDiagnostics(record, sessionId, contextLog, "READY");
        }
        Diagnostics.warn("A saved QSO and transaction ID are required.");
        return null;
    }

    /**
     * Not synchronized; it must run while both lists and entriesByCall still hold the leaving
     * band's calls, as setBand and clearQueues order it.
     */
    public final void clearTimestamps() {
        for (String c : cqCalls) {
            RadioQso entry = entriesByCall.get(c);
            if (entry != null) {
                entry.lastCqTime = 0L;
            }
        }
        for (String c : replyCalls) {
            RadioQso entry = entriesByCall.get(c);
            if (entry != null) {
                entry.lastReplyTime = 0L;
            }
        }
    }

    /**
     * A blank call does nothing; the completion event is logged only when the call was queued, but
     * revision rises either way.
     */
    public final synchronized void markCompleted(String callsign) {
        if (callsign != null) {
            String upper = callsign.trim().toUpperCase(Locale.US);
            if (upper.isEmpty()) {
                return;
            }
            if (replyCalls.contains(upper)) {
                logEvent(DecodeAction.COMPLETION);
            }
            replyCalls.remove(upper);
            RadioQso entry = entriesByCall.get(upper);
            if (entry != null) {
                entry.lastReplyTime = 0L;
            }
            revision += 1L;
        }
    }

    /**
     * A batch for another band or mode changes nothing and only reports the current list sizes.
     * Otherwise every candidate updates its entry, CQ callers enter cqCalls, and messages
     * addressed to masterCall may enter cqCalls and replyCalls. Expiry then runs at the batch's
     * newest time, and each addressed call gets a placement explanation.
     */
    public final synchronized DecodeResult processDecodes(SpotWindow decodeBatch, String masterCall, boolean historyDecode) {
        if (!isActiveFor(decodeBatch)) {
            return new DecodeResult(0, 0, 0, cqCalls.size(), replyCalls.size(), entriesByCall.size(),
                    Collections.EMPTY_MAP, SpotMetadata.of(decodeBatch, mode, cycleCounter, replyCalls, false));
        }
        logEvent(DecodeAction.DECODE);
        // The first batch fixes the band when none is set.
        if (band == null) {
            band = decodeBatch.mode;
        }
        long decodeMaxTimestamp = decodeBatch.startedMillis;
        String activeCall = masterCall == null ? "" : masterCall.trim().toUpperCase(Locale.US);
        LinkedHashMap<String, Boolean> autoReply = new LinkedHashMap<>();
        int added = 0;
        int repeated = 0;
        int newReplies = 0;
        for (Object o : decodeBatch.spots) {
            Candidate rx = (Candidate) o;
            // The newest candidate time drives expiry and decodeTime below, not the wall clock.
            decodeMaxTimestamp = Math.max(decodeMaxTimestamp, rx.timestamp);
            String sender = rx.note;
            if (sender == null) {
                continue;
            }
            String caller = sender.toUpperCase(Locale.US);
            boolean lateReport = true;
            RadioQso spot = getOrCreateEntry(decodeBatch.mode, mode, caller, true);
            updateFlags(spot);
            spot.applySpot(rx);
            spot.sentQueue.record(rx, activeCall);
            // AP_POLICY frames reach only sentQueue, the timeline timingFor uses in automatic
            // mode.
            if (rx.tier != FrameKind.AP_POLICY) {
                spot.receivedQueue.record(rx, activeCall);
            }
            spot.band = mode;
            spot.applyLookup(callsignResolver);
            applySpotData(spot, caller);
            if (rx.kind == CallType.CQ) {
                // Remove then add moves the call to the end of the set.
                boolean wasQueued = cqCalls.remove(caller);
                cqCalls.add(caller);
                spot.cqSnr = generation;
                // cqCount restarts at 1 for a call new in this generation and is capped at 99; a
                // count of 99 stays 99.
                spot.cqCount = wasQueued ? Math.min(99, spot.cqCount + 1) : 1;
                // lastCqTime keeps the first sighting until something resets it.
                if (spot.lastCqTime <= 0L) {
                    spot.lastCqTime = rx.timestamp;
                }
                if (wasQueued) {
                    repeated++;
                } else {
                    added++;
                }
            }
            if (!activeCall.isEmpty()) {
                String target = rx.target;
                if (target != null && CallsignUtils.callsignsMatch(activeCall, target)) {
                    if (spot.acceptSpot(rx)) {
                        spot.lastTime = sequenceCounter += 1L;
                        spot.lastDecode = mode;
                    }
                    MessageType reply = MessageType.classify(rx);
                    // signalReport marks an RRR, RR73 or 73 from a station whose entry has no
                    // signal report yet; it is passed as terminalOnly to explainExclusion.
                    boolean signalReport = (reply == MessageType.RRR
                            || reply == MessageType.RR73
                            || reply == MessageType.SEVENTY_THREE) && !spot.hasSignalReport;
                    autoReply.put(caller, signalReport);
                    // lateReport stays true only for a report message to a station with a report
                    // flag when no deadline is set or the message came after it; deadline 5000
                    // with a message at 6000 is late, one at 4000 is not.
                    if (spot.hasReport && MessageType.classify(rx).isReport()) {
                        long deadline = spot.priorityDeadline;
                        if (deadline > 0L && rx.timestamp <= deadline) {
                            lateReport = false;
                        }
                    } else {
                        lateReport = false;
                    }
                    // Live decodes addressed to the operator also enter the CQ list unless
                    // closing, worked or staged; history decodes never do.
                    if (!historyDecode && !signalReport && !isWorked(spot) && !pendingCalls.contains(caller)) {
                        boolean wasQueued = cqCalls.remove(caller);
                        cqCalls.add(caller);
                        if (spot.lastCqTime <= 0L) {
                            spot.lastCqTime = rx.timestamp;
                        }
                        if (wasQueued) {
                            repeated++;
                        } else {
                            added++;
                        }
                    }
                    // A worked station re-enters the reply queue only with a late report; closing
                    // messages and staged calls leave it and reset the reply time.
                    if (!signalReport && (!isWorked(spot) || lateReport) && !pendingCalls.contains(caller)) {
                        boolean wasQueued = replyCalls.remove(caller);
                        replyCalls.add(caller);
                        if (!wasQueued) {
                            if (spot.lastReplyTime <= 0L) {
                                spot.lastReplyTime = rx.timestamp;
                            }
                            newReplies++;
                        }
                    } else {
                        replyCalls.remove(caller);
                        spot.lastReplyTime = 0L;
                    }
                }
            }
        }
        // Both timestamps only move forward within a band.
        decodeTime = Math.max(decodeTime, decodeMaxTimestamp);
        slotStart = Math.max(slotStart, decodeBatch.startedMillis);
        removeExpired(decodeMaxTimestamp);
        LinkedHashMap<String, String> details = new LinkedHashMap<>();
        for (Map.Entry<String, Boolean> entry : autoReply.entrySet()) {
            details.put(entry.getKey(), explainExclusion(decodeMaxTimestamp, entry.getKey(), entry.getValue()));
        }
        revision += 1L;
        SpotMetadata metadata = SpotMetadata.of(decodeBatch, mode, cycleCounter, replyCalls, true);
        syncRemote(decodeMaxTimestamp);
        return new DecodeResult(added, repeated, newReplies, cqCalls.size(), replyCalls.size(),
                entriesByCall.size(), details, metadata);
    }

    /**
     * Returns the newest pending record matching the target's mode, the given band and session,
     * for a complete, acknowledged report or RRR. For RRR the message must come after the record
     * ended. Day-matching sessions require the same formatted day; otherwise the message must not
     * precede the record's start.
     */
    public final synchronized QsoRecord2 findLoggedQso(CqMessage target, FtMode ftMode, Band entryBand, Activation session) {
        if (target != null && ftMode != null && target.mode == ftMode
                && (target.messageType.isReport() || target.messageType == MessageType.RRR)
                && target.acknowledged && target.complete) {
            RadioQso entry = getOrCreateEntry(ftMode, entryBand, target.callsign, false);
            if (entry == null) {
                return null;
            }
            if (session == null) {
                session = Activation.defaults();
            }
            for (int index = entry.pendingMessages.size() - 1; index >= 0; index--) {
                QsoRecord2 record = (QsoRecord2) entry.pendingMessages.get(index);
                if (record.mode.toRigMode() == ftMode && Band.fromName(record.bandName) == entryBand
                        && record.sessionId.equals(session.sessionId)
                        && (target.messageType != MessageType.RRR || target.timestamp > record.endMillis)) {
                    boolean sameDay = session.matchesByDay();
                    long start = record.startMillis;
                    if (sameDay) {
                        DateTimeFormatter day = DateText.DATE;
                        if (!DateText.format(day, start).equals(DateText.format(day, target.timestamp))) {
                            continue;
                        }
                    } else if (target.timestamp < start) {
                        continue;
                    }
                    return record;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Every filtered, unworked reply except the target station, in priority order, as a read-only
     * list.
     */
    public final synchronized List<CqMessage> listAlternatives(String targetCall) {
        ArrayList<CqMessage> matches = new ArrayList<>();
        for (RadioQso spot : collectReplies(effectiveNow(), true)) {
            if (!CallsignUtils.callsignsMatch(spot.callsign, targetCall) && !isWorked(spot)) {
                matches.add(CqMessage.fromRadioQso(spot));
            }
        }
        ArrayList<CqMessage> result = new ArrayList<>(matches.size());
        for (CqMessage callTarget : matches) {
            Objects.requireNonNull(callTarget);
            result.add(callTarget);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * The oldest activity time a queued caller may have to still be called: two hours before now
     * while the age filter is on, else 0 (nobody expires).
     */
    public final synchronized long cutoffTime() {
        return ageFilterEnabled ? twoHourCutoff(Clock.current.getAsLong()) : 0L;
    }

    /** The callers waiting in the queue, as copies, in the order they called. */
    public final synchronized ArrayList<RadioQso> entries() {
        return getActiveReplies();
    }

    /**
     * The stations heard in this operation, in the order first heard, as the queue holds them (with
     * their exchanges, so a suspended QSO shows); the station's own call (context.call) is left
     * out. A new list, so the caller may walk it outside the queue lock.
     */
    public final synchronized ArrayList<RadioQso> heardStations(StationContext context) {
        String own = context == null || context.call == null ? "" : CqOverrides.normalizeKey(String.valueOf(context.call));
        ArrayList<RadioQso> heard = new ArrayList<>();
        for (RadioQso entry : entriesByCall.values()) {
            if (!own.isEmpty() && own.equals(CqOverrides.normalizeKey(entry.callsign))) {
                continue;
            }
            heard.add(entry);
        }
        return heard;
    }

    /**
     * The pending caller under this call as the hunter's snapshot (snapshotEntry at the TX slot),
     * null when none.
     */
    public final synchronized SpotRecord8 entryFor(long activeTxSlot, String call) {
        return snapshotEntry(activeTxSlot, call);
    }

    /** A call is staged while its QSO waits for completion in pendingCalls. */
    /**
     * The logged QSO that a staged caller's closing reply is built from (findLoggedQso on the
     * queue's mode), or null when there is none. A QSO logged on another band than the dial
     * frequency's does not count; with the frequency unknown (0) every band of entryBand does.
     */
    public final synchronized QsoRecord2 findReply(CqMessage target, Band entryBand, long frequency, Activation session) {
        QsoRecord2 record = findLoggedQso(target, band, entryBand, session);
        if (record == null || frequency <= 0L) {
            return record;
        }
        Band dialBand = Band.fromFrequency(frequency);
        return dialBand == null || dialBand == entryBand ? record : null;
    }

    public final synchronized boolean isStaged(RadioQso entry) {
        // A null entry is not staged.
        return entry != null && pendingCalls.contains(entry.callsign);
    }

    /** The entry's reply schedule as it stands now. */
    public final synchronized Schedule scheduleFor(RadioQso entry) {
        // sentAt is the latest session start, or 0 without sessions.
        long sentAt = 0L;
        for (QsoSession2 session : entry.transmissions) {
            sentAt = Math.max(sentAt, session.startTime);
        }
        return new Schedule(entry.lastHeardTime, sentAt, entry.lastWorkedTime, entry.operatorId, entry.mode);
    }

    /**
     * When a station was last heard, last called (the newest QSO session opened with it) and last
     * logged, with the slot parity and message type it had then.
     */
    public static final class Schedule {
        public final long heardAt;
        public final long sentAt;
        public final long loggedAt;
        public final OperatorId parity;
        public final MessageType mode;

        public Schedule(long heardAt, long sentAt, long loggedAt, OperatorId parity, MessageType mode) {
            this.heardAt = heardAt;
            this.sentAt = sentAt;
            this.loggedAt = loggedAt;
            this.parity = parity;
            this.mode = mode;
        }

        /**
         * Logged within the last two hours, while the station kept the parity and message type
         * it has now.
         */
        public boolean isLogged(OperatorId parity, long now, MessageType mode) {
            // now 10,000,000 makes the cutoff 2,800,000, so loggedAt 3,000,000 counts and
            // 2,800,000 does not.
            return loggedAt > 0L && loggedAt > twoHourCutoff(now)
                    && this.parity == parity && this.mode == mode;
        }
    }

    /** Reads the queue's current CQ overrides, so a settings change applies to the next check. */
    public final class ReplyFilter {
        public boolean rejects(RadioQso entry, long now) {
            CqOverrides current = settings;
            return current != null && current.isSuppressed(entry, now);
        }
    }

    /**
     * The unfiltered view: only staged and ignored calls are dropped.
     */
    public final synchronized ArrayList<RadioQso> getActiveReplies() {
        return collectReplies(effectiveNow(), false);
    }

    /** The stations with a QSO under way, in the order they were first heard. */
    public final synchronized ArrayList<RadioQso> listActive() {
        ArrayList<RadioQso> list = new ArrayList<>();
        for (RadioQso entry : entriesByCall.values()) {
            if (entry.activeTransmission() != null) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * Reads "Called you · Score " and the computed score for a station that called the operator,
     * else the classification label in place of "Called you".
     */
    public final synchronized String describeCandidate(RadioQso entry, long now) {
        int classification = scorer.classify(entry, now);
        return new StringBuilder()
                .append(entry.hasCalledMe() ? "Called you" : CodeUtils.callsignStatusLabel(classification))
                .append(" \u00b7 Score ")
                .append(BelletoUtils.computeScore(entry, now, false, CodeUtils.isWorkedStatus(classification)))
                .toString();
    }

    public final synchronized StatusInfo getStatusInfo(long now, String targetCall) {
        // null when the call is unknown or the builder yields nothing; the placement text is added
        // to the row.
        StatusInfo row = StatusRows.build(findEntryByCall(targetCall), settings, now);
        if (row == null) {
            return null;
        }
        String explanation = explainPlacement(now, targetCall);
        return new StatusInfo(row.callsign, row.location, row.distance, row.bearing, row.lastHeard, row.score,
                explanation);
    }

    /**
     * Not synchronized; callers hold the lock. Each result is a copy from entry.copy(), sorted by
     * compareQsoPriority at now.
     */
    public final ArrayList<RadioQso> collectReplies(long now, boolean filtered) {
        ArrayList<RadioQso> result = new ArrayList<>();
        for (String call : replyCalls) {
            RadioQso entry = entriesByCall.get(call);
            RadioQso copy = entry == null ? null : entry.copy();
            // The filtered view drops standby entries, allows AP_POLICY only in automatic mode and
            // drops restricted tiers and entries the CQ overrides suppress. Pending and ignored calls
            // are always left out.
            if (copy != null && (!filtered || !OperatorUtils.isStaleRecord(copy, now))) {
                if (filtered) {
                    boolean allowed = true;
                    FrameKind tier = copy.messageType;
                    if (tier == FrameKind.AP_POLICY) {
                        allowed = isAutomatic();
                    } else if (tier.reserved) {
                        allowed = false;
                    }
                    if (!allowed || filter.rejects(copy, now)) {
                        continue;
                    }
                }
                if (!pendingCalls.contains(call) && !isIgnored(copy.callsign)) {
                    result.add(copy);
                }
            }
        }
        result.sort((left, right) -> BelletoUtils.compareQsoPriority(left, right, now));
        return result;
    }

    // Tries the band-less key first, then every band.
    public final QsoSession2 findSession(String callsign, FtMode ftMode, String transmissionId) {
        for (int index = -1; index < Band.values().length; index++) {
            Band candidate = index >= 0 ? Band.values()[index] : null;
            RadioQso entry = entriesByKey.get(buildKey(ftMode, candidate, callsign));
            if (entry != null) {
                for (Object o : Collections.unmodifiableList(entry.transmissions)) {
                    QsoSession2 tx = (QsoSession2) o;
                    if (transmissionId.equals(tx.id)) {
                        return tx;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Rows of the QSO state table: every station with a QSO transmission on record, most recent
     * activity first (the station table's order).
     */
    public final synchronized List<SpotSnapshot2> snapshotQsos() {
        ArrayList<RadioQso> withQsos = new ArrayList<>();
        for (RadioQso entry : entriesByKey.values()) {
            if (!entry.transmissions.isEmpty()) {
                withQsos.add(entry);
            }
        }
        // Sorted before copying, so rows keep the comparator's order.
        withQsos.sort(new EntryComparator(16));
        ArrayList<SpotSnapshot2> rows = new ArrayList<>(withQsos.size());
        for (RadioQso entry : withQsos) {
            rows.add(new SpotSnapshot2(entry));
        }
        return Collections.unmodifiableList(rows);
    }

    public final synchronized TagGroup lookupCallsign(String callsign, String myGrid) {
        // Delegates to the geography built in the constructor.
        return callsignResolver.resolveGroup(callsign, myGrid);
    }
}
