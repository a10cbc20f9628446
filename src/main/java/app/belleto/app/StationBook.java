/*
 * Tracks decoded stations for each digital mode and keeps two callsign queues, one for stations
 * calling CQ and one for stations that called this operator, then answers ranking, worked-state,
 * activation-spot and QSO-exchange questions about them. Records live in stationArchive under the
 * mode name, a bar and the normalized callsign. The stations map holds only the active mode's
 * records, keyed by bare callsign, and stationRecord is the only place that adds records to the
 * archive or publishes them into that map. update pushes each decode window through the records,
 * worked sets, spot maps and queues, then prunes stations that have gone quiet. Almost every
 * mutator bumps presentationRevision so callers can tell when derived views must be rebuilt. Every
 * non-private StationBook method is synchronized, so all maps and sets are read and changed under
 * the book's single lock.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class StationBook {
    /**
     * Thirty minutes, 30 × 60 × 1000 = 1,800,000 ms. pruneStale drops an active-mode station once
     * the newest window time is more than this past its lastHeardMillis, unless the station still
     * has a current transaction.
     */
    static final long STALE_STATION_MILLIS = 30L * 60L * 1000L;
    /**
     * Ninety seconds, 90,000 ms. Passed to observeBusyState as the length of the busy window each
     * time a station is heard.
     */
    private static final long ACTIVATOR_BUSY_MILLIS = 90L * 1000L;

    /**
     * Active-mode view keyed by the normalized callsign alone. It holds the same record objects as
     * stationArchive, so changes made through either map show in both, and removing an entry here
     * leaves the archived record intact.
     */
    private final LinkedHashMap<String, StationRecord> stations = new LinkedHashMap<>();
    /**
     * Every record ever created, across all modes, keyed by mode.name() plus '|' plus the
     * normalized callsign. One callsign therefore has a separate record per mode, and
     * setActiveMode rebuilds stations from this map.
     */
    private final LinkedHashMap<String, StationRecord> stationArchive = new LinkedHashMap<>();
    /**
     * Insertion-ordered callsign keys of CQ callers in the active mode and band. Removing and
     * re-adding a key moves it to the end. rankedRecords sorts with a stable sort, so this order
     * only breaks ties.
     */
    private final LinkedHashSet<String> cqQueue = new LinkedHashSet<>();
    /**
     * Callsign keys of stations that addressed this operator while replies were being collected.
     * Membership is kept in step with each record's reply-queued flag through markReplyQueued and
     * clearReplyQueued.
     */
    private final LinkedHashSet<String> replyQueue = new LinkedHashSet<>();
    /**
     * Normalized callsigns worked today. applyWorkedState copies membership into each record's
     * workedToday flag.
     */
    private final LinkedHashSet<String> workedTodayCallsigns = new LinkedHashSet<>();
    /**
     * Callsigns worked on earlier days. setWorkedCallsigns and markWorkedToday keep this set
     * disjoint from workedTodayCallsigns.
     */
    private final LinkedHashSet<String> workedHistoryCallsigns = new LinkedHashSet<>();
    /**
     * Callsigns whose QSO completion is still outstanding. While a callsign is here, the
     * directed-to-me path of update will not queue it and eligibleReplyRecords skips it.
     */
    private final LinkedHashSet<String> pendingCompletionCallsigns = new LinkedHashSet<>();
    /**
     * Latest active POTA spot per key. Each spot is stored under both its activator callsign and
     * its base callsign.
     */
    private final LinkedHashMap<String, PotaSpot> activePotaSpotsByCallsign = new LinkedHashMap<>();
    /**
     * Latest active SOTA spot per key, indexed the same way as the POTA map.
     */
    private final LinkedHashMap<String, SotaSpot> activeSotaSpotsByCallsign = new LinkedHashMap<>();
    /**
     * Most recent PSK Reporter spot per receiver callsign. stationRecord replays it into records
     * created after the spot arrived.
     */
    private final LinkedHashMap<String, PskReporterSpot> latestPskSpotsByCallsign = new LinkedHashMap<>();
    /**
     * Never null; the setter substitutes HunterActivityPriority.empty() for null.
     */
    private HunterActivityPriority hunterActivityPriority = HunterActivityPriority.empty();
    /**
     * Never null; the setter substitutes a fresh HunterQueueControl for null. It drives
     * suppression and forcing in rankedRecords.
     */
    private HunterQueueControl hunterQueueControl = new HunterQueueControl();
    private StationGeography geography = StationGeography.empty();
    /**
     * Null until the first update or setActiveMode call. After that, update ignores windows
     * decoded in any other mode.
     */
    private DigitalMode activeMode;
    /**
     * May be null. A null band makes isWorkedOnBandMode accept QSOs on any band and makes
     * replyStationForCallsign skip its band check.
     */
    private RadioBand activeBand;
    /**
     * Newest spot or capture time seen since the last mode or band change. Zero means no window
     * has been seen yet, and queueReferenceMillis then uses the wall clock.
     */
    private long latestObservedWindowMillis;
    /**
     * Change counter for display code. Incremented after mutations; it is never reset.
     */
    private long presentationRevision;

    /**
     * Runs with an empty own callsign, so no spot can count as directed to this operator. Only
     * records, busy state and the CQ queue are updated.
     */
    synchronized UpdateResult update(DecodeWindow update) {
        return update(update, "", false);
    }

    /**
     * Folds one decode window into the book. Each spot with a callsign updates its record. A CQ
     * spot moves the callsign to the back of the CQ queue. A spot addressed to myCallsign either
     * joins the CQ queue (when collectReplies is false) or joins or leaves the reply queue.
     * Afterwards the newest timestamp is recorded, stale stations are pruned and the revision is
     * bumped.
     */
    synchronized UpdateResult update(
            DecodeWindow update,
            String myCallsign,
            boolean collectReplies) {
        // The first window fixes the active mode when setActiveMode has not been called yet.
        if (activeMode == null) {
            activeMode = update.mode;
        } else if (update.mode != activeMode) {
            // A window in another mode changes nothing, not even pruning or the revision. It
            // reports zero counts together with the current queue and station sizes.
            return new UpdateResult(0, 0, 0, 0, cqQueue.size(), replyQueue.size(), stations.size());
        }
        int addedCqCount = 0;
        int refreshedCqCount = 0;
        int replyCount = 0;
        int busyStateChanges = 0;
        // Starts at the capture start and rises to the newest spot time. Spots without a callsign
        // still advance it, because the max is taken before the null check.
        long newestWindowTimestamp = update.captureStartMillis;
        String normalizedMyCall = myCallsign == null
                ? ""
                : myCallsign.trim().toUpperCase(Locale.US);
        for (DecodedSpot spot : update.spots) {
            newestWindowTimestamp = Math.max(newestWindowTimestamp, spot.timestampMillis);
            if (spot.callsign == null) {
                continue;
            }

            String key = spot.callsign.trim().toUpperCase(Locale.US);
            // update.mode equals activeMode at this point, so stationRecord both archives a new
            // record and publishes it into stations.
            StationRecord record = stationRecord(update.mode, key, true);
            // Worked flags are refreshed before updateFrom, so the record reflects the current
            // worked sets when it takes in the spot.
            applyWorkedState(record);
            record.updateFrom(spot);
            record.lastHeardBand = activeBand;
            // The busy deadline and partner are captured first, so a change can be counted when
            // observeBusyState moves either of them.
            long previousBusyUntilMillis = record.busyUntilMillis;
            String previousBusyWith = record.busyWithCallsign;
            record.observeBusyState(spot, normalizedMyCall, ACTIVATOR_BUSY_MILLIS);
            if (previousBusyUntilMillis != record.busyUntilMillis
                    || !previousBusyWith.equals(record.busyWithCallsign)) {
                busyStateChanges++;
            }
            record.enrichGeography(geography);
            // Re-attaches any POTA or SOTA spot indexed under this callsign, so a newly created
            // record shows its activation at once.
            applyActiveSpots(record, key);

            if (spot.kind == SpotKind.CQ) {
                // remove reports whether the key was already queued. A station that was already
                // queued and calls CQ again counts as refreshed; a new one counts as added.
                boolean refreshed = cqQueue.remove(key);
                cqQueue.add(key);
                record.markCqQueued(spot.timestampMillis);
                if (refreshed) {
                    refreshedCqCount++;
                } else {
                    addedCqCount++;
                }
            }

            // Needs a non-empty own callsign and a case-insensitive match with the spot's
            // addressed callsign.
            if (!normalizedMyCall.isEmpty()
                    && spot.addressedCallsign != null
                    && normalizedMyCall.equalsIgnoreCase(spot.addressedCallsign)) {
                record.markDirectedToMe(spot);
                record.lastDirectedToMeBand = activeBand;
                // A late closeout is an R-prefixed report from a station already worked today,
                // sent after the recorded worked time or with no worked time at all. With
                // workedAtMillis 1000, a spot at 1500 qualifies and one at 900 does not.
                boolean lateCloseout = record.workedToday
                        && spot.report != null
                        && spot.report.toUpperCase(Locale.US).startsWith("R")
                        && (record.workedAtMillis <= 0L
                        || spot.timestampMillis > record.workedAtMillis);
                // True for RRR, RR73 or 73 arriving from a station whose record shows no prior
                // exchange. Such a message never queues the station.
                boolean completeBeforeUseReached =
                        isTerminalMessage(spot.messageType())
                                && !record.hasQsoExchangeEvidence();
                // When replies are not being collected, a directed call is routed into the CQ
                // queue and counted there. The continue then skips the reply-queue handling below.
                if (!collectReplies) {
                    if (!completeBeforeUseReached && !pendingCompletionCallsigns.contains(key)) {
                        boolean replyQueueChanged = cqQueue.remove(key);
                        cqQueue.add(key);
                        record.markCqQueued(spot.timestampMillis);
                        if (replyQueueChanged) {
                            refreshedCqCount++;
                        } else {
                            addedCqCount++;
                        }
                    }
                    continue;
                }
                // Queued when the message is not terminal-before-use, the station is not already
                // logged on the active band and mode (unless this is a late closeout), and it is
                // not pending completion. markReplyQueued and replyCount run only when the key was
                // not already queued.
                if (!completeBeforeUseReached
                        && (!isActivatorDupe(record) || lateCloseout)
                        && !pendingCompletionCallsigns.contains(key)) {
                    boolean alreadyQueued = replyQueue.remove(key);
                    replyQueue.add(key);
                    if (!alreadyQueued) {
                        record.markReplyQueued(spot.timestampMillis);
                        replyCount++;
                    }
                } else {
                    // Any disqualified directed spot drops the station from the reply queue and
                    // clears its flag, even if it was queued earlier.
                    replyQueue.remove(key);
                    record.clearReplyQueued();
                }
            }
        }

        // Taking the max keeps the reference time from moving backwards when an older window
        // arrives.
        latestObservedWindowMillis =
                Math.max(latestObservedWindowMillis, newestWindowTimestamp);
        // Pruning uses this window's newest time rather than the stored maximum, so an older
        // window prunes less.
        pruneStale(newestWindowTimestamp);
        presentationRevision++;
        return new UpdateResult(
                addedCqCount,
                refreshedCqCount,
                replyCount,
                busyStateChanges,
                cqQueue.size(),
                replyQueue.size(),
                stations.size());
    }

    /**
     * Switching mode rebuilds stations from the archive and reapplies worked state and spots to
     * each restored record. Both queues are emptied and the reference time is reset. A null mode
     * or the current mode is ignored.
     */
    synchronized void setActiveMode(DigitalMode mode) {
        if (mode == null || mode == activeMode) {
            return;
        }
        activeMode = mode;
        stations.clear();
        // The trailing bar keeps one mode's name from matching another mode whose name merely
        // begins with it.
        String prefix = mode.name() + '|';
        for (Map.Entry<String, StationRecord> entry : stationArchive.entrySet()) {
            StationRecord record = entry.getValue();
            if (entry.getKey().startsWith(prefix)) {
                // Archived records were created with the normalized key as their callsign, so
                // keying by record.callsign matches the lookup keys used elsewhere.
                stations.put(record.callsign, record);
                applyWorkedState(record);
                applyActiveSpots(record, record.callsign);
            }
        }
        cqQueue.clear();
        replyQueue.clear();
        latestObservedWindowMillis = 0L;
        presentationRevision++;
    }

    /**
     * Records survive a band change, but both queues, every reply flag and the reference time are
     * reset. A null band is accepted and becomes the active band.
     */
    synchronized void setActiveBand(RadioBand band) {
        if (band == activeBand) {
            return;
        }
        activeBand = band;
        cqQueue.clear();
        replyQueue.clear();
        latestObservedWindowMillis = 0L;
        for (StationRecord record : stations.values()) {
            record.clearReplyQueued();
        }
        presentationRevision++;
    }

    synchronized long presentationRevision() {
        return presentationRevision;
    }

    /**
     * Ranks the CQ queue against the wall clock, unlike the reply readers, and returns the first
     * entry or null when nothing survives suppression.
     */
    synchronized StationRecord nextCqTarget() {
        long now = System.currentTimeMillis();
        for (StationRecord record : rankedRecords(cqQueue, now)) {
            return record;
        }
        return null;
    }

    synchronized QsoTarget nextCqQsoTarget() {
        return QsoTarget.from(nextCqTarget());
    }

    /**
     * The exclusion is normalized like the stored keys. A null or blank argument excludes nothing,
     * because stationRecord never stores an empty callsign.
     */
    synchronized StationRecord nextCqTargetExcluding(String callsign) {
        String exclusion = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
        long referenceMillis = System.currentTimeMillis();
        for (StationRecord record : rankedRecords(cqQueue, referenceMillis)) {
            if (!record.callsign.equals(exclusion)) {
                return record;
            }
        }
        return null;
    }

    synchronized QsoTarget nextCqQsoTargetExcluding(String callsign) {
        return QsoTarget.from(nextCqTargetExcluding(callsign));
    }

    /**
     * Uses the full reply ranking, including stations in standby, ranked at queueReferenceMillis.
     */
    synchronized StationRecord nextReplyTarget() {
        long referenceMillis = queueReferenceMillis();
        for (StationRecord record : rankedReplyRecords(referenceMillis)) {
            return record;
        }
        return null;
    }

    synchronized QsoTarget nextReplyQsoTarget() {
        return QsoTarget.from(nextReplyTarget());
    }

    /**
     * The empty exclusion matches no station, so this returns the top non-standby reply.
     */
    synchronized StationRecord nextAutomaticReplyTarget() {
        return nextAutomaticReplyTargetExcluding("");
    }

    /** Exact current-window directed replies are required for automatic progression. */
    synchronized StationRecord automaticReplyTarget(
            DecodeWindow nextWindow,
            String myCallsign) {
        // Gathers the callsigns of spots in nextWindow that address myCallsign and are already in
        // the reply queue. It then returns a snapshot of the highest-ranked automatic reply among
        // them. A null window or blank own callsign leaves the set empty, so the result is null.
        LinkedHashSet<String> callsignsInWindow = new LinkedHashSet<>();
        String mine = callsignKey(myCallsign);
        if (nextWindow != null && !mine.isEmpty()) {
            for (DecodedSpot spot : nextWindow.spots) {
                if (spot == null || spot.callsign == null
                        || !mine.equals(callsignKey(spot.addressedCallsign))) {
                    continue;
                }
                String callsign = callsignKey(spot.callsign);
                if (replyQueue.contains(callsign)) {
                    callsignsInWindow.add(callsign);
                }
            }
        }
        StationRecord bestExact = null;
        // Walks the automatic ranking, which skips standby and pending stations, so a station
        // heard in this window can still be passed over.
        for (StationRecord candidate :
                automaticallyRankedReplyRecords(queueReferenceMillis())) {
            if (callsignsInWindow.contains(candidate.callsign)) {
                bestExact = candidate.directedReplySnapshot();
                break;
            }
        }
        return bestExact;
    }

    synchronized StationRecord consumeAutomaticReplyTarget(
            DecodeWindow nextWindow,
            String myCallsign) {
        // Delegates to automaticReplyTarget with the same arguments.
        return automaticReplyTarget(nextWindow, myCallsign);
    }

    /**
     * Same exclusion handling as nextCqTargetExcluding, but applied to the automatic reply
     * ranking, which leaves out stations in standby.
     */
    synchronized StationRecord nextAutomaticReplyTargetExcluding(String callsign) {
        String exclusion = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
        long referenceMillis = queueReferenceMillis();
        for (StationRecord record : automaticallyRankedReplyRecords(referenceMillis)) {
            if (!record.callsign.equals(exclusion)) {
                return record;
            }
        }
        return null;
    }

    synchronized QsoTarget nextAutomaticReplyQsoTargetExcluding(String callsign) {
        return QsoTarget.from(nextAutomaticReplyTargetExcluding(callsign));
    }

    /**
     * Full reply ranking with standby stations included, minus the excluded callsign.
     */
    synchronized StationRecord nextReplyTargetExcluding(String callsign) {
        String exclusion = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
        long referenceMillis = queueReferenceMillis();
        for (StationRecord record : rankedReplyRecords(referenceMillis)) {
            if (!record.callsign.equals(exclusion)) {
                return record;
            }
        }
        return null;
    }

    synchronized QsoTarget nextReplyQsoTargetExcluding(String callsign) {
        return QsoTarget.from(nextReplyTargetExcluding(callsign));
    }

    /**
     * Full reply ranking that also skips stations worked today, so a closeout retry is never
     * returned here.
     */
    synchronized StationRecord nextUnworkedReplyTargetExcluding(String callsign) {
        String exclusion = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
        long referenceMillis = queueReferenceMillis();
        for (StationRecord record : rankedReplyRecords(referenceMillis)) {
            if (!record.workedToday && !record.callsign.equals(exclusion)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Returns the top automatic reply when it is a station already worked today
     * whose last message was an R-report.
     */
    synchronized StationRecord immediateCloseoutRetryTarget() {
        // Only the top-ranked automatic reply is examined. If it is not a closeout, the result is
        // null even when a lower entry would qualify, which is the difference from
        // pendingCloseoutRetryTarget.
        List<StationRecord> ranked =
                automaticallyRankedReplyRecords(queueReferenceMillis());
        if (ranked.isEmpty()) {
            return null;
        }
        StationRecord best = ranked.get(0);
        return best.workedToday
                && best.lastMessageType == FtxMessageType.R_SIGNAL_REPORT
                ? best
                : null;
    }

    /** First automatic reply worked today whose last message was an R-report. */
    synchronized StationRecord pendingCloseoutRetryTarget() {
        for (StationRecord record :
                automaticallyRankedReplyRecords(queueReferenceMillis())) {
            if (record.workedToday
                    && record.lastMessageType == FtxMessageType.R_SIGNAL_REPORT) {
                return record;
            }
        }
        return null;
    }

    /**
     * Normalizes before the lookup, so case and surrounding spaces do not matter.
     */
    synchronized boolean replyQueueContains(String callsign) {
        return replyQueue.contains(callsignKey(callsign));
    }

    /**
     * Picks a short queue label for the target. Checks run in a fixed order and the first match
     * wins. A station that is both resumable and worked reads LATE REPLY. Labels fall back to the
     * target's or the record's own state label, or "-".
     */
    synchronized String activatorQueueState(QsoTarget target, String selectedCallsign) {
        if (target == null) {
            return "-";
        }
        // Looks only at active-mode stations. An untracked target falls back to its own
        // stateLabel.
        StationRecord record = stationForCallsign(target.callsign);
        if (record == null) {
            return target.stateLabel.isEmpty() ? "-" : target.stateLabel;
        }
        // Uses the record's own mode, so the resumable check follows the archived record rather
        // than activeMode.
        if (hasResumableExchange(record.callsign, record.mode)) {
            return "LATE REPLY";
        }
        if (isWorkedInActiveContext(record.callsign)) {
            return "CLOSEOUT";
        }
        if (record.isReplyStandby(queueReferenceMillis())) {
            return "STANDBY";
        }
        // The best automatic reply is computed excluding selectedCallsign, so the selected station
        // itself is never labelled BEST.
        StationRecord best = nextAutomaticReplyTargetExcluding(selectedCallsign);
        if (best != null && best.callsign.equals(record.callsign)) {
            return "BEST";
        }
        if (record.lastMessageType == FtxMessageType.R_SIGNAL_REPORT) {
            return "RR73";
        }
        if (record.lastMessageType == FtxMessageType.SIGNAL_REPORT) {
            return "R-RPT";
        }
        if (record.lastMessageType == FtxMessageType.DIRECTED_GRID) {
            return "REPORT";
        }
        if (record.isDirectedToMe()) {
            return "ANSWER";
        }
        return record.stateLabel == null ? "-" : record.stateLabel;
    }

    /**
     * Removes the callsign from the reply queue and clears the flag on its active-mode record. The
     * CQ queue and worked state are untouched. Null or blank input does nothing.
     */
    synchronized void completeReply(String callsign) {
        if (callsign == null) {
            return;
        }
        String key = callsign.trim().toUpperCase(Locale.US);
        if (key.isEmpty()) {
            return;
        }
        replyQueue.remove(key);
        StationRecord record = stations.get(key);
        if (record != null) {
            record.clearReplyQueued();
        }
        presentationRevision++;
    }

    /**
     * Looks up only the active-mode map, so stations from other modes or already pruned return
     * null.
     */
    synchronized StationRecord stationForCallsign(String callsign) {
        return callsign == null ? null : stations.get(callsign.trim().toUpperCase(Locale.US));
    }

    /**
     * The worked flag checks logged QSOs against the given mode and band rather than the active
     * context, and is false whenever the record is null.
     */
    synchronized StationViewSnapshot stationView(
            String callsign,
            DigitalMode mode,
            RadioBand band) {
        StationRecord record = stationForCallsign(callsign);
        return StationViewSnapshot.from(
                record,
                record != null && isWorkedOnBandMode(record.callsign, mode, band));
    }

    synchronized StationViewSnapshot stationView(
            QsoTarget target,
            DigitalMode mode,
            RadioBand band) {
        return target == null ? null : stationView(target.callsign, mode, band);
    }

    /**
     * Order follows replyQueueRecords, so it is the full reply ranking rather than insertion
     * order, and standby stations are included.
     */
    synchronized List<String> replyQueueCallsigns() {
        ArrayList<String> callsigns = new ArrayList<>();
        for (StationRecord record : replyQueueRecords()) {
            callsigns.add(record.callsign);
        }
        return Collections.unmodifiableList(callsigns);
    }

    /**
     * Returns the POTA summary, a bar, then the SOTA summary, with a side left empty when that
     * spot is absent. A station with only a POTA spot yields its summary followed by a bare "|".
     */
    synchronized String activityProjection(String callsign) {
        StationRecord record = stationForCallsign(callsign);
        if (record == null) {
            return "";
        }
        return (record.activePotaSpot == null ? "" : record.activePotaSpot.summary())
                + '|'
                + (record.activeSotaSpot == null ? "" : record.activeSotaSpot.summary());
    }

    /**
     * Builds a colon-joined fingerprint of everything that changes how the station is drawn.
     * Callers can compare two keys to decide whether to redraw. An untracked callsign gives the
     * empty string.
     */
    synchronized String presentationKey(String callsign, long nowMillis) {
        StationRecord record = stationForCallsign(callsign);
        if (record == null) {
            return "";
        }
        StringBuilder key = new StringBuilder();
        key.append(record.lastHeardMillis)
                .append(':')
                .append(record.stateLabel)
                .append(':')
                .append(record.workedToday)
                .append(':')
                .append(record.workedBefore)
                .append(':')
                .append(record.lastPotaCqMillis)
                .append(':')
                .append(record.lastSotaCqMillis);
        if (record.activePotaSpot != null) {
            key.append(':').append(record.activePotaSpot.summary());
        }
        if (record.activeSotaSpot != null) {
            key.append(':').append(record.activeSotaSpot.summary());
        }
        if (record.lastPskReporterSpot != null) {
            key.append(':')
                    .append(record.lastPskReporterSpot.receiverCallsign)
                    .append(':')
                    .append(record.lastPskReporterSpot.receiverLocator)
                    .append(':')
                    .append(record.lastPskReporterSpot.snrText())
                    .append(':')
                    .append(record.lastPskReporterMillis);
        }
        // The hunter status is computed for nowMillis, so the key can change with time even when
        // the record does not.
        HunterActivityPriority.Status status =
                hunterPriorityStatus(callsign, nowMillis);
        key.append(':').append(status.name()).append(':').append(status.reason);
        return key.toString();
    }

    /**
     * Re-enriches every archived record, in all modes, so switching mode later shows the new
     * geography without another pass.
     */
    synchronized void setGeography(StationGeography updatedGeography) {
        geography = updatedGeography == null ? StationGeography.empty() : updatedGeography;
        for (StationRecord record : stationArchive.values()) {
            record.enrichGeography(geography);
        }
        presentationRevision++;
    }

    synchronized StationGeography.Result geographyFor(
            String callsign,
            String maidenheadGrid) {
        return geography.resolve(callsign, maidenheadGrid);
    }

    /**
     * All archived records across modes, newest heard first, returned as a fresh mutable list.
     */
    synchronized List<StationRecord> allStationRecords() {
        ArrayList<StationRecord> records = new ArrayList<>(stationArchive.values());
        records.sort((left, right) -> Long.compare(right.lastHeardMillis, left.lastHeardMillis));
        return records;
    }

    /**
     * Archived records newest heard first. Records for which StationStateRow.from returns null are
     * dropped.
     */
    synchronized List<StationStateRow> stationStateRows(long nowMillis) {
        ArrayList<StationRecord> sorted = new ArrayList<>(stationArchive.values());
        sorted.sort((left, right) -> Long.compare(right.lastHeardMillis, left.lastHeardMillis));
        ArrayList<StationStateRow> rows = new ArrayList<>(sorted.size());
        for (StationRecord record : sorted) {
            StationStateRow row = StationStateRow.from(record, nowMillis);
            if (row != null) {
                rows.add(row);
            }
        }
        return Collections.unmodifiableList(rows);
    }

    /**
     * Emits one row per transaction for every archived record. Logged QSOs already produced by a
     * completed transaction are matched by identityKey and skipped, so each QSO appears once. All
     * rows are then sorted newest update first across stations.
     */
    synchronized List<QsoStateRow> qsoStateRows() {
        ArrayList<QsoStateRow> rows = new ArrayList<>();
        for (StationRecord record : stationArchive.values()) {
            LinkedHashSet<String> completedFromTransactions = new LinkedHashSet<>();
            for (StationTransaction transaction : record.transactionHistory()) {
                QsoLogEntry completed = transaction.completedQso();
                if (completed != null) {
                    completedFromTransactions.add(completed.identityKey());
                }
                rows.add(QsoStateRow.fromTransaction(record.callsign, transaction));
            }
            for (QsoLogEntry completed : record.completedQsos) {
                if (completed != null
                        && !completedFromTransactions.contains(completed.identityKey())) {
                    rows.add(QsoStateRow.fromLog(completed));
                }
            }
        }
        rows.sort((left, right) -> Long.compare(right.updatedMillis, left.updatedMillis));
        return Collections.unmodifiableList(rows);
    }

    /**
     * Returns null when a band is active and the station last called this operator on a different
     * band. With no active band, any tracked record qualifies.
     */
    synchronized StationRecord replyStationForCallsign(String callsign) {
        StationRecord record = stationForCallsign(callsign);
        return record == null
                || activeBand != null
                && record.lastDirectedToMeBand != activeBand
                ? null
                : record.directedReplySnapshot();
    }

    /**
     * An untracked callsign gets a fresh record that is never stored, so selecting an unknown
     * decode leaves the book unchanged. The directed flag needs a non-empty normalized own
     * callsign equal to the normalized addressed callsign.
     */
    synchronized StationRecord selectionSnapshot(DecodedSpot selected, String myCallsign) {
        if (selected == null || selected.callsign == null) {
            return null;
        }
        StationRecord tracked = stations.get(selected.callsign.trim().toUpperCase(Locale.US));
        if (tracked == null) {
            tracked = new StationRecord(selected.callsign.trim().toUpperCase(Locale.US));
        }
        boolean directedToMe = !DecodeVisibility.normalize(myCallsign).isEmpty()
                && DecodeVisibility.normalize(myCallsign)
                .equals(DecodeVisibility.normalize(selected.addressedCallsign));
        return tracked.selectionSnapshot(selected, directedToMe);
    }

    /** Preserves tracked station history while using the current visible spot as evidence. */
    synchronized QsoTarget selectionTarget(DecodedSpot selected, String myCallsign) {
        // A null snapshot only happens when selected or its callsign is null, and then the raw
        // spot is passed to QsoTarget.from.
        StationRecord snapshot = selectionSnapshot(selected, myCallsign);
        return snapshot == null
                ? QsoTarget.from(selected)
                : QsoTarget.from(snapshot);
    }

    synchronized QsoTarget qsoTarget(String callsign) {
        return QsoTarget.from(stationForCallsign(callsign));
    }

    synchronized QsoTarget pendingCloseoutQsoTarget() {
        return QsoTarget.from(pendingCloseoutRetryTarget());
    }

    synchronized QsoTarget automaticReplyQsoTarget(
            DecodeWindow nextWindow,
            String myCallsign) {
        return QsoTarget.from(automaticReplyTarget(nextWindow, myCallsign));
    }

    /** Builds the selected-callsign decode profile from the tracked station, if any. */
    synchronized DecodeTargetProfile decodeTargetProfile(
            String callsign,
            int defaultFrequencyHz,
            int defaultDtCenterMillis,
            int defaultDtToleranceMillis) {
        return DecodeTargetProfile.select(
                callsign,
                defaultFrequencyHz,
                defaultDtCenterMillis,
                defaultDtToleranceMillis,
                stationForCallsign(callsign));
    }

    /**
     * Stamps the transmission with the wall clock and does not checkpoint any controller.
     */
    synchronized void markTransmitted(String callsign, String message) {
        markTransmitted(callsign, message, System.currentTimeMillis(), null);
    }

    /**
     * Records a transmission on the active-mode station: first on the record, then as a TX station
     * event, then on the current transaction if there is one. Unknown callsigns are ignored
     * without bumping the revision.
     */
    synchronized void markTransmitted(
            String callsign,
            String message,
            long startedAtMillis,
            QsoController controller) {
        StationRecord record = stationForCallsign(callsign);
        if (record == null) {
            return;
        }
        record.markTransmitted(message);
        record.recordStationEvent(
                startedAtMillis,
                StationTransaction.Direction.TX,
                message);
        StationTransaction transaction = record.currentTransaction();
        if (transaction != null) {
            transaction.recordTransmitted(message, startedAtMillis);
            if (controller != null) {
                // Checkpoint the controller state together with the transmission.
                transaction.checkpoint(controller.snapshot(), startedAtMillis);
            }
        }
        presentationRevision++;
    }

    /**
     * Starts a new transaction for the callsign in the given mode, creating the record if needed.
     * An existing resumable transaction is kept, so calling this again mid-exchange does not reset
     * it. A null callsign or controller does nothing.
     */
    synchronized void beginExchange(
            String callsign,
            OperatingMode sourceRole,
            DigitalMode mode,
            long frequencyHz,
            ActivitySession activitySession,
            long timestampMillis,
            QsoController controller) {
        if (callsign == null || controller == null) {
            return;
        }
        StationRecord record = stationRecord(mode, callsign, true);
        StationTransaction existing = record.currentTransaction();
        if (existing != null && existing.resumable(mode)) {
            return;
        }
        // The controller snapshot taken here is the state a later resumeExchange restores.
        StationTransaction transaction = new StationTransaction(
                sourceRole,
                mode,
                frequencyHz,
                activitySession,
                timestampMillis,
                controller.snapshot());
        transaction.recordContext(
                "Exchange started: " + QsoInitiationPolicy.label(transaction.sourceRole),
                timestampMillis);
        record.transactions.add(transaction);
        presentationRevision++;
    }

    /**
     * Looks up the record under the given mode. When that mode is active, the lookup also
     * republishes the record into stations.
     */
    synchronized boolean hasResumableExchange(String callsign, DigitalMode mode) {
        StationRecord record = stationRecord(mode, callsign, false);
        StationTransaction transaction = record == null ? null : record.currentTransaction();
        return transaction != null && transaction.resumable(mode);
    }

    synchronized OperatingMode resumableSourceRole(String callsign, DigitalMode mode) {
        StationRecord record = stationRecord(mode, callsign, false);
        StationTransaction transaction = record == null ? null : record.currentTransaction();
        return transaction != null && transaction.resumable(mode)
                ? transaction.sourceRole
                : null;
    }

    /**
     * Uses the selection-aware resumable check, which also weighs the selected record and
     * nowMillis, and returns the role only when it passes.
     */
    synchronized OperatingMode resumableSourceRole(
            StationRecord selectedRecord,
            DigitalMode mode,
            long nowMillis) {
        StationRecord tracked = selectedRecord == null
                ? null
                : stationRecord(mode, selectedRecord.callsign, false);
        StationTransaction transaction = tracked == null ? null : tracked.currentTransaction();
        return transaction != null
                && transaction.resumableForSelection(mode, selectedRecord, nowMillis)
                ? transaction.sourceRole
                : null;
    }

    synchronized OperatingMode resumableSourceRole(
            QsoTarget selectedTarget,
            DigitalMode mode,
            long nowMillis) {
        StationRecord tracked = selectedTarget == null
                ? null
                : stationRecord(mode, selectedTarget.callsign, false);
        StationTransaction transaction = tracked == null ? null : tracked.currentTransaction();
        return transaction != null
                && transaction.resumableForTarget(mode, selectedTarget, nowMillis)
                ? transaction.sourceRole
                : null;
    }

    /**
     * Returns -1 when there is no record or transaction. Whether the transaction is resumable is
     * not checked.
     */
    synchronized long exchangeStartedMillis(String callsign, DigitalMode mode) {
        StationRecord record = stationRecord(mode, callsign, false);
        StationTransaction transaction = record == null ? null : record.currentTransaction();
        return transaction == null ? -1L : transaction.startedMillis;
    }

    /**
     * Restores a resumable transaction's controller state into the given controller
     * and returns the transaction's source role.
     */
    synchronized OperatingMode resumeExchange(
            String callsign,
            DigitalMode mode,
            QsoController controller,
            long timestampMillis) {
        // Copies the saved controller state into the given controller, then checkpoints the
        // restored state and notes the resume. Any missing piece returns null and leaves the
        // controller untouched.
        StationRecord record = stationRecord(mode, callsign, false);
        StationTransaction transaction = record == null ? null : record.currentTransaction();
        if (transaction == null || !transaction.resumable(mode) || controller == null) {
            return null;
        }
        transaction.restoreInto(controller);
        transaction.checkpoint(controller.snapshot(), timestampMillis);
        transaction.recordContext("Exchange resumed while UI role changed", timestampMillis);
        return transaction.sourceRole;
    }

    synchronized OperatingMode resumeExchange(
            StationRecord selectedRecord,
            DigitalMode mode,
            QsoController controller,
            long timestampMillis) {
        // Same restore, checkpoint and context sequence, but gated by the selection-aware check
        // against the selected record.
        StationRecord tracked = selectedRecord == null
                ? null
                : stationRecord(mode, selectedRecord.callsign, false);
        StationTransaction transaction = tracked == null ? null : tracked.currentTransaction();
        if (transaction == null
                || !transaction.resumableForSelection(mode, selectedRecord, timestampMillis)
                || controller == null) {
            return null;
        }
        transaction.restoreInto(controller);
        transaction.checkpoint(controller.snapshot(), timestampMillis);
        transaction.recordContext(
                "Exchange resumed from compatible station decode",
                timestampMillis);
        return transaction.sourceRole;
    }

    synchronized OperatingMode resumeExchangeTarget(
            QsoTarget selectedTarget,
            DigitalMode mode,
            QsoController controller,
            long timestampMillis) {
        // Same restore sequence, gated by the target-aware check.
        StationRecord tracked = selectedTarget == null
                ? null
                : stationRecord(mode, selectedTarget.callsign, false);
        StationTransaction transaction = tracked == null ? null : tracked.currentTransaction();
        if (transaction == null
                || !transaction.resumableForTarget(mode, selectedTarget, timestampMillis)
                || controller == null) {
            return null;
        }
        transaction.restoreInto(controller);
        transaction.checkpoint(controller.snapshot(), timestampMillis);
        transaction.recordContext(
                "Exchange resumed from compatible station decode",
                timestampMillis);
        return transaction.sourceRole;
    }

    /**
     * Saves the controller's current snapshot into the active-mode station's current transaction.
     * Nothing happens without both.
     */
    synchronized void checkpointExchange(
            String callsign,
            QsoController controller,
            long timestampMillis) {
        StationRecord record = stationForCallsign(callsign);
        StationTransaction transaction = record == null ? null : record.currentTransaction();
        if (transaction != null && controller != null) {
            transaction.checkpoint(controller.snapshot(), timestampMillis);
        }
    }

    /**
     * Suspends the current transaction with the controller's snapshot. lateCompletionCandidate
     * later considers only transactions in the SUSPENDED state.
     */
    synchronized void suspendExchange(
            String callsign,
            QsoController controller,
            long timestampMillis,
            String reason) {
        StationRecord record = stationForCallsign(callsign);
        StationTransaction transaction = record == null ? null : record.currentTransaction();
        if (transaction != null && controller != null) {
            transaction.suspend(controller.snapshot(), timestampMillis);
            transaction.recordContext("Suspended: " + reason, timestampMillis);
        }
    }

    /**
     * Marks the exchange complete, logs it and records a LOG station event. The mode comes from
     * the logged QSO or, if there is none, from the active mode. When no transaction exists, a
     * HUNTER transaction is created first from the QSO's start time and frequency, or from
     * timestampMillis and zero.
     */
    synchronized void completeExchange(
            String callsign,
            QsoLogEntry completedQso,
            QsoController controller,
            long timestampMillis) {
        DigitalMode mode = completedQso == null ? activeMode : completedQso.mode;
        StationRecord record = stationRecord(mode, callsign, true);
        StationTransaction transaction = record.currentTransaction();
        if (transaction == null) {
            transaction = new StationTransaction(
                    OperatingMode.HUNTER,
                    mode,
                    completedQso == null ? 0L : completedQso.frequencyHz,
                    ActivitySession.normal(),
                    completedQso == null ? timestampMillis : completedQso.qsoStartMillis,
                    controller == null ? null : controller.snapshot());
            record.transactions.add(transaction);
        }
        transaction.complete(
                completedQso,
                controller == null ? null : controller.snapshot(),
                timestampMillis);
        // Duplicate identity keys are ignored, so completing the same QSO twice leaves one log
        // entry.
        rememberCompletedQso(record, completedQso);
        record.recordStationEvent(
                timestampMillis,
                StationTransaction.Direction.LOG,
                completedQso == null
                        ? "QSO complete"
                        : "QSO logged " + completedQso.mode.label);
        presentationRevision++;
    }

    /**
     * Looks for a suspended exchange that a terminal message in this window would finish. It
     * replays that one spot into a throwaway controller restored from the saved state. The first
     * spot that reaches durable completion yields a log entry. The book itself is not changed.
     */
    synchronized QsoLogEntry lateCompletionCandidate(DecodeWindow update, String myCallsign) {
        if (update == null || update.spots.isEmpty()) {
            return null;
        }
        String mine = callsignKey(myCallsign);
        for (DecodedSpot spot : update.spots) {
            if (spot.callsign == null
                    || !mine.equals(callsignKey(spot.addressedCallsign))
                    || !isTerminalMessage(spot.messageType())) {
                continue;
            }
            StationRecord record = stationForCallsign(spot.callsign);
            StationTransaction transaction =
                    record == null ? null : record.currentTransaction();
            // Skips the spot unless the station's current transaction is suspended, in the spot's
            // mode, and has saved controller state to replay.
            if (transaction == null
                    || transaction.status() != StationTransaction.Status.SUSPENDED
                    || transaction.mode != spot.mode
                    || transaction.controllerState() == null) {
                continue;
            }
            QsoController preview = new QsoController();
            preview.restore(transaction.controllerState());
            preview.observe(new DecodeWindow(
                    spot.mode,
                    spot.timestampMillis,
                    "late-completion-preview",
                    Collections.singletonList(spot)));
            if (!preview.durableCompletionReached()) {
                continue;
            }
            String receivedReport = preview.receivedReport();
            // Drops a leading R from the received report, so "R-12" is logged as "-12".
            if (receivedReport.startsWith("R")) {
                receivedReport = receivedReport.substring(1);
            }
            // The end time is never earlier than the start. A spot at 900 for an exchange started
            // at 1000 logs 1000 to 1000. POTA and SOTA references and the POTA location are filled
            // only when a spot is active at the spot time.
            return new QsoLogEntry(
                    record.callsign,
                    transaction.startedMillis,
                    Math.max(transaction.startedMillis, spot.timestampMillis),
                    transaction.mode,
                    transaction.frequencyHz,
                    preview.targetGrid(),
                    receivedReport,
                    preview.remoteReport(),
                    transaction.controllerState().myCallsign,
                    transaction.activityKind,
                    transaction.activitySessionId,
                    transaction.activityReference,
                    record.hasActivePotaSpot(spot.timestampMillis)
                            ? record.activePotaSpot.reference
                            : "",
                    record.hasActiveSotaSpot(spot.timestampMillis)
                            ? record.activeSotaSpot.reference()
                            : "",
                    record.isPotaCandidate(spot.timestampMillis),
                    record.isSotaCandidate(spot.timestampMillis),
                    "",
                    record.hasActivePotaSpot(spot.timestampMillis)
                            ? record.activePotaSpot.location
                            : "",
                    transaction.controllerState().myGrid);
        }
        return null;
    }

    /** Replaces the completed QSO history of the tracked stations used for duplicate decisions. */
    synchronized void setCompletedQsoHistory(List<QsoLogEntry> entries) {
        // Clears the log on every archived record before reloading, and the revision is bumped
        // even when entries is null.
        for (StationRecord record : stationArchive.values()) {
            record.completedQsos.clear();
        }
        presentationRevision++;
        if (entries == null) {
            return;
        }
        for (QsoLogEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            // Creates records as needed in each entry's own mode. Only a missing grid is filled
            // in. lastHeardMillis is raised to the QSO end, which also affects pruning and recency
            // ordering.
            StationRecord record = stationRecord(entry.mode, entry.callsign, true);
            if ((record.gridSquare == null || record.gridSquare.isEmpty())
                    && !entry.gridSquare.isEmpty()) {
                record.gridSquare = entry.gridSquare;
            }
            record.lastHeardMillis =
                    Math.max(record.lastHeardMillis, entry.qsoEndMillis);
            record.enrichGeography(geography);
            rememberCompletedQso(record, entry);
        }
    }

    /**
     * Linear scan by identityKey, so an entry whose key is already on the record is silently
     * dropped.
     */
    private static void rememberCompletedQso(
            StationRecord record,
            QsoLogEntry completedQso) {
        if (record == null || completedQso == null) {
            return;
        }
        for (QsoLogEntry existing : record.completedQsos) {
            if (existing.identityKey().equals(completedQso.identityKey())) {
                return;
            }
        }
        record.completedQsos.add(completedQso);
    }

    /**
     * Caches the spot under its receiver callsign, then applies it to existing records in every
     * mode whose label matches the spot's mode, ignoring case. No record is created here.
     * stationRecord replays the cached spot when a matching record is created later.
     */
    synchronized void observePskReporterSpot(PskReporterSpot spot, long nowMillis) {
        if (spot == null || spot.receiverCallsign.isEmpty()) {
            return;
        }
        latestPskSpotsByCallsign.put(callsignKey(spot.receiverCallsign), spot);
        for (DigitalMode mode : DigitalMode.values()) {
            if (mode.label.equalsIgnoreCase(spot.mode)) {
                StationRecord record = stationRecord(mode, spot.receiverCallsign, false);
                if (record != null) {
                    record.observePskReporterSpot(spot, nowMillis);
                }
            }
        }
        presentationRevision++;
    }

    synchronized void markWorkedToday(String callsign) {
        markWorkedToday(callsign, 0L);
    }

    /**
     * Moves the callsign into today's set and out of the history, pending and reply sets. The CQ
     * queue is left alone. workedAtMillis only ever increases, so a zero argument keeps any
     * earlier time.
     */
    synchronized void markWorkedToday(String callsign, long workedAtMillis) {
        if (callsign == null) {
            return;
        }
        String key = callsign.trim().toUpperCase(Locale.US);
        if (key.isEmpty()) {
            return;
        }
        workedTodayCallsigns.add(key);
        pendingCompletionCallsigns.remove(key);
        workedHistoryCallsigns.remove(key);
        replyQueue.remove(key);
        StationRecord record = stations.get(key);
        if (record != null) {
            applyWorkedState(record);
            record.workedAtMillis =
                    Math.max(record.workedAtMillis, workedAtMillis);
            record.clearReplyQueued();
        }
        presentationRevision++;
    }

    /**
     * Replaces both worked sets. A callsign listed in both counts as worked today. It also clears
     * matching pending completions and refreshes flags on active-mode records only.
     */
    synchronized void setWorkedCallsigns(
            List<String> todayCallsigns,
            List<String> historyCallsigns) {
        workedTodayCallsigns.clear();
        workedHistoryCallsigns.clear();
        addNormalizedCallsigns(workedTodayCallsigns, todayCallsigns);
        addNormalizedCallsigns(workedHistoryCallsigns, historyCallsigns);
        workedHistoryCallsigns.removeAll(workedTodayCallsigns);
        pendingCompletionCallsigns.removeAll(workedTodayCallsigns);
        for (StationRecord record : stations.values()) {
            applyWorkedState(record);
        }
        presentationRevision++;
    }

    synchronized boolean isWorkedToday(String callsign) {
        return callsign != null
                && workedTodayCallsigns.contains(callsign.trim().toUpperCase(Locale.US));
    }

    synchronized boolean isWorkedBefore(String callsign) {
        return callsign != null
                && workedHistoryCallsigns.contains(
                callsign.trim().toUpperCase(Locale.US));
    }

    /**
     * Null resets to the empty priority.
     */
    synchronized void setHunterActivityPriority(HunterActivityPriority priority) {
        hunterActivityPriority = priority == null
                ? HunterActivityPriority.empty()
                : priority;
        presentationRevision++;
    }

    /**
     * Null resets to a fresh control, which also drops any hidden or forced state held by the old
     * one.
     */
    synchronized void setHunterQueueControl(HunterQueueControl control) {
        hunterQueueControl = control == null ? new HunterQueueControl() : control;
        presentationRevision++;
    }

    synchronized HunterQueueControl hunterQueueControl() {
        return hunterQueueControl;
    }

    /**
     * The record lookup uses the active-mode map and may be null; how that is treated is up to
     * HunterActivityPriority.status.
     */
    synchronized HunterActivityPriority.Status hunterPriorityStatus(
            String callsign,
            long nowMillis) {
        return hunterActivityPriority.status(stationForCallsign(callsign), nowMillis);
    }

    synchronized boolean isHunterPriorityDuplicate(String callsign, long nowMillis) {
        return hunterPriorityStatus(callsign, nowMillis).duplicate;
    }

    synchronized boolean isHunterPriorityDeprioritized(
            String callsign,
            long nowMillis) {
        StationRecord record = stationForCallsign(callsign);
        return hunterActivityPriority.isDeprioritized(record, nowMillis);
    }

    /**
     * Returns the directed-CQ reason only when the station is deprioritized at nowMillis, and the
     * empty string otherwise.
     */
    synchronized String hunterSelectionWarning(
            StationRecord selected,
            long nowMillis) {
        if (selected == null
                || !hunterActivityPriority.isDeprioritized(selected, nowMillis)) {
            return "";
        }
        return hunterActivityPriority.directedCqReason(selected);
    }

    /**
     * Uses the target's own protocol record rather than the tracked one.
     */
    synchronized String hunterSelectionWarning(QsoTarget selected, long nowMillis) {
        StationRecord record = selected == null
                ? null
                : selected.protocolRecord();
        return hunterSelectionWarning(record, nowMillis);
    }

    /**
     * Each activation detail is filled only when the spot is present and active at nowMillis;
     * otherwise it stays empty with a time of zero. Returns null for untracked callsigns.
     */
    synchronized HunterTargetDetails hunterTargetDetails(
            String callsign,
            long nowMillis) {
        StationRecord record = stationForCallsign(callsign);
        if (record == null) {
            return null;
        }
        boolean pota = record.activePotaSpot != null
                && record.hasActivePotaSpot(nowMillis);
        boolean sota = record.activeSotaSpot != null
                && record.hasActiveSotaSpot(nowMillis);
        return new HunterTargetDetails(
                record.callsign,
                pota ? record.activePotaSpot.summary() : "",
                pota ? record.activePotaSpot.spotTimeMillis : 0L,
                sota ? record.activeSotaSpot.summary() : "",
                sota ? record.activeSotaSpot.spotTimeMillis : 0L,
                hunterQueueControl.status(record, nowMillis));
    }

    /**
     * Only active-mode stations can be hidden, and only a found station bumps the revision.
     */
    synchronized void hideHunterActivity(String callsign, long untilMillis) {
        StationRecord record = stationForCallsign(callsign);
        if (record != null) {
            hunterQueueControl.hideActivity(record, untilMillis);
            presentationRevision++;
        }
    }

    /** Holds a callsign out of both queues until its pending completion is cleared. */
    synchronized void markPendingCompletion(String callsign) {
        // The callsign leaves pending state through clearPendingCompletion, markWorkedToday or
        // setWorkedCallsigns.
        String key = callsign == null
                ? ""
                : callsign.trim().toUpperCase(Locale.US);
        if (key.isEmpty()) {
            return;
        }
        pendingCompletionCallsigns.add(key);
        replyQueue.remove(key);
        cqQueue.remove(key);
        StationRecord record = stations.get(key);
        if (record != null) {
            record.clearReplyQueued();
        }
        presentationRevision++;
    }

    /**
     * The revision moves only when something was actually removed.
     */
    synchronized void clearPendingCompletion(String callsign) {
        if (callsign != null
                && pendingCompletionCallsigns.remove(
                callsign.trim().toUpperCase(Locale.US))) {
            presentationRevision++;
        }
    }

    synchronized boolean isPendingCompletion(String callsign) {
        return callsign != null
                && pendingCompletionCallsigns.contains(
                callsign.trim().toUpperCase(Locale.US));
    }

    /**
     * Replaces the whole POTA index with the spots active at nowMillis. The revision is bumped
     * first, so even a null list counts as a change and leaves every active record without a POTA
     * spot. Spots are then reapplied to active-mode records; records in other modes pick them up
     * on setActiveMode.
     */
    synchronized void setActivePotaSpots(List<PotaSpot> spots, long nowMillis) {
        presentationRevision++;
        activePotaSpotsByCallsign.clear();
        for (StationRecord record : stations.values()) {
            record.activePotaSpot = null;
        }
        if (spots == null) {
            return;
        }
        for (PotaSpot spot : spots) {
            if (spot == null || !spot.activeAt(nowMillis)) {
                continue;
            }
            rememberLatestPotaSpot(callsignKey(spot.activator), spot);
            rememberLatestPotaSpot(callsignKey(spot.baseCallsign()), spot);
        }
        for (StationRecord record : stations.values()) {
            applyActiveSpots(record, record.callsign);
        }
    }

    /**
     * When two spots share a key, the newer one wins and equal times go to the later spot in the
     * list. Spots at 1000 then 1000 keep the second; 1000 then 900 keeps the first.
     */
    private void rememberLatestPotaSpot(String key, PotaSpot spot) {
        if (key.isEmpty()) {
            return;
        }
        PotaSpot current = activePotaSpotsByCallsign.get(key);
        if (current == null || spot.spotTimeMillis >= current.spotTimeMillis) {
            activePotaSpotsByCallsign.put(key, spot);
        }
    }

    /**
     * Two means an active spot, one means a recent CQ POTA heard from the station, and zero means
     * neither or an untracked callsign.
     */
    synchronized int potaStatus(String callsign, long nowMillis) {
        StationRecord record = stationForCallsign(callsign);
        if (record == null) {
            return 0;
        }
        if (record.hasActivePotaSpot(nowMillis)) {
            return 2;
        }
        return record.hasRecentPotaCq(nowMillis) ? 1 : 0;
    }

    /**
     * An active spot's summary takes precedence; otherwise "CQ POTA" is returned for a recent CQ,
     * or an empty string.
     */
    synchronized String potaSummary(String callsign, long nowMillis) {
        StationRecord record = stationForCallsign(callsign);
        if (record == null) {
            return "";
        }
        if (record.hasActivePotaSpot(nowMillis)) {
            return record.activePotaSpot.summary();
        }
        return record.hasRecentPotaCq(nowMillis) ? "CQ POTA" : "";
    }

    synchronized String potaReference(String callsign, long nowMillis) {
        StationRecord record = stationForCallsign(callsign);
        if (record == null || !record.hasActivePotaSpot(nowMillis)) {
            return "";
        }
        return record.activePotaSpot.reference;
    }

    synchronized String potaLocation(String callsign, long nowMillis) {
        StationRecord record = stationForCallsign(callsign);
        return record == null || !record.hasActivePotaSpot(nowMillis)
                || record.activePotaSpot == null
                ? ""
                : record.activePotaSpot.location;
    }

    /**
     * Same replacement steps as setActivePotaSpots, applied to the SOTA index.
     */
    synchronized void setActiveSotaSpots(List<SotaSpot> spots, long nowMillis) {
        presentationRevision++;
        activeSotaSpotsByCallsign.clear();
        for (StationRecord record : stations.values()) {
            record.activeSotaSpot = null;
        }
        if (spots == null) {
            return;
        }
        for (SotaSpot spot : spots) {
            if (spot == null || !spot.activeAt(nowMillis)) {
                continue;
            }
            rememberLatestSotaSpot(callsignKey(spot.activator), spot);
            rememberLatestSotaSpot(callsignKey(spot.baseCallsign()), spot);
        }
        for (StationRecord record : stations.values()) {
            applyActiveSpots(record, record.callsign);
        }
    }

    /**
     * Same newest-wins rule as rememberLatestPotaSpot.
     */
    private void rememberLatestSotaSpot(String key, SotaSpot spot) {
        if (key.isEmpty()) {
            return;
        }
        SotaSpot current = activeSotaSpotsByCallsign.get(key);
        if (current == null || spot.spotTimeMillis >= current.spotTimeMillis) {
            activeSotaSpotsByCallsign.put(key, spot);
        }
    }

    /**
     * Sets both spots from the indexes, clearing either one that has no entry. It records a
     * CONTEXT event for each attached spot at that spot's time. update calls this for every heard
     * station.
     */
    private void applyActiveSpots(StationRecord record, String callsign) {
        String key = callsignKey(callsign);
        record.activePotaSpot = activePotaSpotsByCallsign.get(key);
        record.activeSotaSpot = activeSotaSpotsByCallsign.get(key);
        if (record.activePotaSpot != null) {
            record.recordStationEvent(
                    record.activePotaSpot.spotTimeMillis,
                    StationTransaction.Direction.CONTEXT,
                    "POTA spot " + record.activePotaSpot.summary());
        }
        if (record.activeSotaSpot != null) {
            record.recordStationEvent(
                    record.activeSotaSpot.spotTimeMillis,
                    StationTransaction.Direction.CONTEXT,
                    "SOTA spot " + record.activeSotaSpot.summary());
        }
    }

    /**
     * Null becomes "", so the empty key is the "no callsign" value throughout.
     */
    private static String callsignKey(String callsign) {
        return callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
    }

    /**
     * Same zero, one, two scale as potaStatus, for SOTA.
     */
    synchronized int sotaStatus(String callsign, long nowMillis) {
        StationRecord record = stationForCallsign(callsign);
        if (record == null) {
            return 0;
        }
        if (record.hasActiveSotaSpot(nowMillis)) {
            return 2;
        }
        return record.hasRecentSotaCq(nowMillis) ? 1 : 0;
    }

    synchronized String sotaSummary(String callsign, long nowMillis) {
        StationRecord record = stationForCallsign(callsign);
        if (record == null) {
            return "";
        }
        if (record.hasActiveSotaSpot(nowMillis)) {
            return record.activeSotaSpot.summary();
        }
        return record.hasRecentSotaCq(nowMillis) ? "CQ SOTA" : "";
    }

    synchronized String sotaReference(String callsign, long nowMillis) {
        StationRecord record = stationForCallsign(callsign);
        if (record == null || !record.hasActiveSotaSpot(nowMillis)) {
            return "";
        }
        return record.activeSotaSpot.reference();
    }

    /**
     * Marks the record and drops it from both queues. Only active-mode stations are affected.
     */
    synchronized void markRetryLimit(String callsign) {
        StationRecord record = stationForCallsign(callsign);
        if (record == null) {
            return;
        }
        record.markRetryLimit();
        cqQueue.remove(record.callsign);
        replyQueue.remove(record.callsign);
        record.clearReplyQueued();
        presentationRevision++;
    }

    synchronized void clearRetryLimit(String callsign) {
        StationRecord record = stationForCallsign(callsign);
        if (record != null) {
            record.clearRetryLimit();
            presentationRevision++;
        }
    }

    /**
     * Finds the record in the active-mode map first, then in the archive under each mode in
     * declaration order. The worked test itself then uses the mode and band passed in.
     */
    synchronized boolean isWorkedOnBandMode(
            String callsign,
            DigitalMode mode,
            RadioBand band) {
        StationRecord record = stationForCallsign(callsign);
        if (record == null) {
            for (DigitalMode candidateMode : DigitalMode.values()) {
                record = stationRecord(candidateMode, callsign, false);
                if (record != null) {
                    break;
                }
            }
        }
        return isWorkedOnBandMode(record, mode, band);
    }

    synchronized boolean isWorkedInActiveContext(String callsign) {
        return isWorkedOnBandMode(callsign, activeMode, activeBand);
    }

    /**
     * A station is an activator dupe when it has been logged on the active mode and band.
     */
    private boolean isActivatorDupe(StationRecord record) {
        return isWorkedOnBandMode(record, activeMode, activeBand);
    }

    private static boolean isWorkedOnBandMode(
            StationRecord record,
            DigitalMode mode,
            RadioBand band) {
        if (record == null) {
            return false;
        }
        // Entries are filtered by mode, and by band when one is given; RadioBand.fromFrequency
        // maps each entry's frequency to a band. With a null band, any entry in the mode counts.
        // Once any QSO is logged, workedToday alone no longer counts as worked.
        for (QsoLogEntry entry : record.completedQsos) {
            if (entry.mode != mode) {
                continue;
            }
            RadioBand entryBand = RadioBand.fromFrequency(entry.frequencyHz);
            if (band != null && entryBand != band) {
                continue;
            }
            return true;
        }
        // Without any logged QSO, fall back to the worked-today flag regardless of band.
        return record.completedQsos.isEmpty() && record.workedToday;
    }

    /**
     * Builds a header with correct pluralization, the next target and its listen slot, then one
     * numbered line per ranked CQ record. The header and the list each read the clock separately.
     */
    synchronized String queueSummary() {
        StringBuilder builder = new StringBuilder();
        builder.append("CQ Queue: ").append(cqQueue.size()).append(" station");
        if (cqQueue.size() != 1) {
            builder.append('s');
        }
        StationRecord next = nextCqTarget();
        if (next != null) {
            builder.append(" / next=")
                    .append(next.callsign)
                    .append(" listen=")
                    .append(next.receiveSlot == null ? "?" : next.receiveSlot.label);
        }
        int number = 1;
        for (StationRecord record : rankedRecords(cqQueue, System.currentTimeMillis())) {
            builder.append('\n').append(record.queueLine(number++));
        }
        return builder.toString();
    }

    /**
     * Same layout for replies, using the full reply ranking at queueReferenceMillis.
     */
    synchronized String replyQueueSummary() {
        StringBuilder builder = new StringBuilder();
        builder.append("CQ Replies: ").append(replyQueue.size()).append(" station");
        if (replyQueue.size() != 1) {
            builder.append('s');
        }
        StationRecord next = nextReplyTarget();
        if (next != null) {
            builder.append(" / next=")
                    .append(next.callsign)
                    .append(" listen=")
                    .append(next.receiveSlot == null ? "?" : next.receiveSlot.label);
        }
        int number = 1;
        for (StationRecord record : rankedReplyRecords(queueReferenceMillis())) {
            builder.append('\n').append(record.queueLine(number++));
        }
        return builder.toString();
    }

    /**
     * Active-mode stations sorted by compareStationPriority, with at most limit lines after the
     * header. The header still reports the full count.
     */
    synchronized String stationSummary(int limit) {
        ArrayList<StationRecord> sorted = new ArrayList<>(stations.values());
        long now = System.currentTimeMillis();
        sorted.sort((left, right) -> compareStationPriority(left, right, now));
        StringBuilder builder = new StringBuilder();
        builder.append("Station Table: ").append(sorted.size()).append(" station");
        if (sorted.size() != 1) {
            builder.append('s');
        }
        int count = Math.min(limit, sorted.size());
        for (int i = 0; i < count; i++) {
            builder.append('\n').append(sorted.get(i).stationLine());
        }
        return builder.toString();
    }

    /**
     * Also bumps the revision through clearReplyQueue, so one call raises it twice.
     */
    synchronized void clearQueue() {
        cqQueue.clear();
        clearReplyQueue();
        presentationRevision++;
    }

    synchronized void clearReplyQueue() {
        replyQueue.clear();
        for (StationRecord record : stations.values()) {
            record.clearReplyQueued();
        }
        presentationRevision++;
    }

    /**
     * Numbers each label from its position in the ranked CQ list, starting at 1.
     */
    synchronized List<String> queueLabels() {
        ArrayList<String> labels = new ArrayList<>();
        for (StationRecord record : rankedRecords(cqQueue, System.currentTimeMillis())) {
            labels.add(record.queueLine(labels.size() + 1));
        }
        return labels;
    }

    synchronized List<StationRecord> cqQueueRecords() {
        return rankedRecords(cqQueue, System.currentTimeMillis());
    }

    synchronized List<StationRecord> replyQueueRecords() {
        return rankedReplyRecords(queueReferenceMillis());
    }

    /** Latest observed decode time, or the wall clock before any window has been observed. */
    synchronized long queueReferenceMillis() {
        // Reset to zero by setActiveMode and setActiveBand, so rankings use the wall clock until
        // update sees a window again.
        return latestObservedWindowMillis > 0L
                ? latestObservedWindowMillis
                : System.currentTimeMillis();
    }

    /**
     * Returns snapshots of stations that addressed this operator within
     * maxAgeMillis of referenceMillis, newest first.
     */
    synchronized List<StationRecord> recentDirectedToMeRecords(
            long referenceMillis,
            long maxAgeMillis) {
        // The cutoff is referenceMillis minus a non-negative age, and the window includes its
        // edge. With reference 10,000 and age 3,000, records addressed at 7,000 or later are kept.
        // A negative age keeps only those at or after the reference.
        ArrayList<StationRecord> records = new ArrayList<>();
        long oldest = referenceMillis - Math.max(0L, maxAgeMillis);
        for (StationRecord record : stations.values()) {
            if (record.lastDirectedToMeMillis < oldest) {
                continue;
            }
            StationRecord snapshot = record.directedReplySnapshot();
            if (snapshot != null) {
                records.add(snapshot);
            }
        }
        records.sort((left, right) -> Long.compare(
                right.lastDirectedToMeMillis,
                left.lastDirectedToMeMillis));
        return records;
    }

    /**
     * Active-mode stations in the same order as stationSummary, copied so callers may change the
     * list.
     */
    synchronized List<StationRecord> activeStationRecords(int limit) {
        ArrayList<StationRecord> sorted = new ArrayList<>(stations.values());
        long now = System.currentTimeMillis();
        sorted.sort((left, right) -> compareStationPriority(left, right, now));
        if (sorted.size() <= limit) {
            return sorted;
        }
        return new ArrayList<>(sorted.subList(0, limit));
    }

    /**
     * Central lookup for the archive. Returns null for a null mode, a null callsign or a blank
     * one. When create is set, a missing record is built with the mode, geography and any cached
     * PSK Reporter spot in that mode. Even a plain lookup republishes the record into stations
     * when its mode is active, so this can bring back a pruned station.
     */
    private StationRecord stationRecord(
            DigitalMode mode,
            String callsign,
            boolean create) {
        if (mode == null || callsign == null) {
            return null;
        }
        String key = callsign.trim().toUpperCase(Locale.US);
        if (key.isEmpty()) {
            return null;
        }
        String storageKey = mode.name() + '|' + key;
        StationRecord record = stationArchive.get(storageKey);
        if (record == null && create) {
            record = new StationRecord(key);
            record.mode = mode;
            record.enrichGeography(geography);
            PskReporterSpot pskSpot = latestPskSpotsByCallsign.get(key);
            // The cached spot is replayed with its flow start time converted from seconds to
            // milliseconds.
            if (pskSpot != null && mode.label.equalsIgnoreCase(pskSpot.mode)) {
                record.observePskReporterSpot(
                        pskSpot,
                        pskSpot.flowStartSeconds * 1000L);
            }
            stationArchive.put(storageKey, record);
        }
        if (record != null && mode == activeMode) {
            stations.put(key, record);
        }
        return record;
    }

    /**
     * Maps queued callsigns to active-mode records and skips those no longer tracked. Suppressed
     * records are dropped, forced ones go first, and the rest are ordered by
     * QueuePriority.compareCq. ArrayList sorting is stable, so ties keep their queue order.
     */
    private ArrayList<StationRecord> rankedRecords(
            LinkedHashSet<String> queue,
            long referenceMillis) {
        ArrayList<StationRecord> sorted = new ArrayList<>();
        for (String callsign : queue) {
            StationRecord record = stations.get(callsign);
            if (record != null) {
                sorted.add(record);
            }
        }
        sorted.removeIf(record ->
                hunterQueueControl.suppressed(record, referenceMillis));
        sorted.sort((left, right) -> {
            boolean leftForced = hunterQueueControl.forced(left.callsign);
            boolean rightForced = hunterQueueControl.forced(right.callsign);
            if (leftForced != rightForced) {
                return leftForced ? -1 : 1;
            }
            return QueuePriority.compareCq(
                    left,
                    right,
                    referenceMillis,
                    hunterActivityPriority);
        });
        return sorted;
    }

    private ArrayList<StationRecord> rankedReplyRecords(long referenceMillis) {
        return eligibleReplyRecords(referenceMillis, false);
    }

    private ArrayList<StationRecord> automaticallyRankedReplyRecords(long referenceMillis) {
        return eligibleReplyRecords(referenceMillis, true);
    }

    /**
     * Builds directed-reply snapshots of queued stations and leaves out those pending completion.
     * When excludeStandby is set, stations in standby at referenceMillis are left out too. The
     * result is sorted by QueuePriority.compareReply.
     */
    private ArrayList<StationRecord> eligibleReplyRecords(
            long referenceMillis,
            boolean excludeStandby) {
        ArrayList<StationRecord> sorted = new ArrayList<>();
        for (String callsign : replyQueue) {
            StationRecord record =
                    stations.get(callsign) == null
                            ? null
                            : stations.get(callsign).directedReplySnapshot();
            if (record != null
                    && (!excludeStandby
                    || !record.isReplyStandby(referenceMillis))
                    && !pendingCompletionCallsigns.contains(callsign)) {
                sorted.add(record);
            }
        }
        sorted.sort((left, right) -> QueuePriority.compareReply(left, right, referenceMillis));
        return sorted;
    }

    /**
     * Reply lookups go through replyStationForCallsign, so a station heard on another band gives
     * an empty reason. For the CQ queue, a non-empty duplicate reason takes precedence when the
     * station is deprioritized. A recommended entry gets the "Next ·" prefix.
     */
    synchronized String queuePriorityReason(
            String callsign,
            boolean replyQueue,
            long referenceMillis,
            boolean recommended) {
        StationRecord record = replyQueue
                ? replyStationForCallsign(callsign)
                : stationForCallsign(callsign);
        if (record == null) {
            return "";
        }
        if (!replyQueue) {
            String duplicateReason =
                    hunterActivityPriority.directedCqReason(record);
            if (!duplicateReason.isEmpty()
                    && hunterActivityPriority.isDeprioritized(
                    record,
                    referenceMillis)) {
                return recommended
                        ? "Next \u00b7 " + duplicateReason
                        : duplicateReason;
            }
        }
        String reason = QueuePriority.reason(record, referenceMillis, replyQueue);
        return recommended && !reason.isEmpty()
                ? "Next \u00b7 " + reason
                : reason;
    }

    /**
     * RRR, RR73 and 73 end an exchange. update and lateCompletionCandidate use this set.
     */
    private static boolean isTerminalMessage(FtxMessageType type) {
        return type == FtxMessageType.RRR
                || type == FtxMessageType.RR73
                || type == FtxMessageType.SEVENTY_THREE;
    }

    /**
     * Orders stations for display. Non-suspect decodes come first, then stations not worked today,
     * stations calling this operator, activity candidates, higher stateRank, more recent, and
     * higher SNR. Boolean.compare puts false before true, so the first two keys are written
     * left-first and the others right-first.
     */
    private static int compareStationPriority(
            StationRecord left,
            StationRecord right,
            long referenceMillis) {
        int byConfidence = Boolean.compare(
                left.lastDecodeMethod.suspect,
                right.lastDecodeMethod.suspect);
        if (byConfidence != 0) {
            return byConfidence;
        }

        int byWorkedToday = Boolean.compare(left.workedToday, right.workedToday);
        if (byWorkedToday != 0) {
            return byWorkedToday;
        }

        int directedToMe = Boolean.compare(
                right.isDirectedToMe(),
                left.isDirectedToMe());
        if (directedToMe != 0) {
            return directedToMe;
        }

        int byActivity = Boolean.compare(
                right.isActivityCandidate(referenceMillis),
                left.isActivityCandidate(referenceMillis));
        if (byActivity != 0) {
            return byActivity;
        }

        int byState = Integer.compare(stateRank(right), stateRank(left));
        if (byState != 0) {
            return byState;
        }

        int byRecency = Long.compare(right.lastHeardMillis, left.lastHeardMillis);
        if (byRecency != 0) {
            return byRecency;
        }
        return Double.compare(right.lastSnr, left.lastSnr);
    }

    /**
     * Scores the exchange step in the state label. Step 2/6 gives 80, 1/6 gives 70, 3/6 and 4/6
     * give 60, DIRECT gives 40, 5/6 gives 20, 6/6 gives 10, and anything else 0. So a station at
     * "2/6" sorts above one at "1/6", and a finished "6/6" sorts near the bottom.
     */
    private static int stateRank(StationRecord record) {
        if (record == null || record.stateLabel == null) {
            return 0;
        }
        if (record.stateLabel.startsWith("2/6")) {
            return 80;
        }
        if (record.stateLabel.startsWith("1/6")) {
            return 70;
        }
        if (record.stateLabel.startsWith("3/6") || record.stateLabel.startsWith("4/6")) {
            return 60;
        }
        if ("DIRECT".equals(record.stateLabel)) {
            return 40;
        }
        if (record.stateLabel.startsWith("5/6")) {
            return 20;
        }
        if (record.stateLabel.startsWith("6/6")) {
            return 10;
        }
        return 0;
    }

    /**
     * Blank and null entries are skipped. The rest are trimmed and upper-cased, and duplicates
     * collapse in the set.
     */
    private static void addNormalizedCallsigns(
            LinkedHashSet<String> destination,
            List<String> callsigns) {
        if (callsigns == null) {
            return;
        }
        for (String callsign : callsigns) {
            if (callsign != null && !callsign.trim().isEmpty()) {
                destination.add(callsign.trim().toUpperCase(Locale.US));
            }
        }
    }

    /**
     * workedBefore is set only when the station is not worked today, so the two flags are never
     * both true.
     */
    private void applyWorkedState(StationRecord record) {
        record.workedToday = workedTodayCallsigns.contains(record.callsign);
        record.workedBefore = !record.workedToday
                && workedHistoryCallsigns.contains(record.callsign);
    }

    /**
     * Callsigns are collected first and removed afterwards, which avoids changing stations while
     * iterating it. Only the active-mode map and the queues are trimmed; the archive keeps the
     * record. With reference 2,000,000 and lastHeard 100,000 the gap is 1,900,000, above
     * 1,800,000, so the station is pruned if it has no transaction.
     */
    private void pruneStale(long referenceMillis) {
        LinkedHashSet<String> stale = new LinkedHashSet<>();
        for (StationRecord record : stations.values()) {
            // Stations with a current transaction are kept regardless of age.
            if (referenceMillis - record.lastHeardMillis > STALE_STATION_MILLIS
                    && record.currentTransaction() == null) {
                stale.add(record.callsign);
            }
        }
        for (String callsign : stale) {
            stations.remove(callsign);
            cqQueue.remove(callsign);
            replyQueue.remove(callsign);
        }
    }

    /**
     * Counts from one update call, plus queue and station sizes taken after pruning.
     */
    static final class UpdateResult {
        /**
         * The two CQ counters include directed calls routed to the CQ queue when replies are not
         * being collected.
         */
        final int newCq;
        final int refreshedCq;
        final int newReplies;
        final int busyStateChanges;
        final int queuedCq;
        final int queuedReplies;
        final int stationCount;

        UpdateResult(
                int newCq,
                int refreshedCq,
                int newReplies,
                int busyStateChanges,
                int queuedCq,
                int queuedReplies,
                int stationCount) {
            this.newCq = newCq;
            this.refreshedCq = refreshedCq;
            this.newReplies = newReplies;
            this.busyStateChanges = busyStateChanges;
            this.queuedCq = queuedCq;
            this.queuedReplies = queuedReplies;
            this.stationCount = stationCount;
        }

        /**
         * One-line status text built from every field in a fixed order.
         */
        String summary() {
            return "Station update: +"
                    + newCq
                    + " CQ / "
                    + refreshedCq
                    + " refreshed / "
                    + newReplies
                    + " replies / "
                    + busyStateChanges
                    + " busy-state changes / "
                    + queuedCq
                    + " CQ queued / "
                    + queuedReplies
                    + " replies queued / "
                    + stationCount
                    + " stations";
        }
    }
}
