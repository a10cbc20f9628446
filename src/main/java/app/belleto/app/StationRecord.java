/*
 * Keeps the running state for one callsign: its latest signal details, its step in the six-step
 * exchange, queue and busy timestamps, worked flags, POTA/SOTA activity, a capped event log and
 * its transactions. updateFrom is the main path: each decoded spot overwrites the latest-signal
 * fields, feeds the signal track, sets the state label, logs an RX event and hands the spot to the
 * open transaction. markDirectedToMe, observeBusyState and markTransmitted add reply, busy and
 * exchange evidence on top of that. The two snapshot methods replay one spot into a fresh record
 * and then copy queue, busy, worked and activity fields, so the copy describes that spot rather
 * than the newest one.
 */
package app.belleto.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class StationRecord {
    /**
     * A CQ POTA counts as recent for 600,000 ms (ten minutes). The check uses <=, so a CQ exactly
     * ten minutes old still counts.
     */
    private static final long POTA_CQ_TTL_MILLIS = 10 * 60_000L;
    private static final long SOTA_CQ_TTL_MILLIS = 10 * 60_000L;

    final String callsign;
    String gridSquare;
    String country = "";
    final ArrayList<String> states = new ArrayList<>();
    DigitalMode mode;
    SpotKind lastKind;
    SlotParity transmitSlot;
    SlotParity receiveSlot;
    double lastSnr;
    double lastDtSeconds;
    int audioFrequency;
    String report;
    FtxMessageType lastMessageType = FtxMessageType.OTHER;
    DecodeMethod lastDecodeMethod = DecodeMethod.BP;
    long lastHeardMillis;
    RadioBand lastHeardBand;
    int heardCount;
    /**
     * Replaced on every updateFrom, and also by markRetryLimit and clearRetryLimit. "DIRECT" is
     * also the label used for message types that have no numbered step.
     */
    String stateLabel = "DIRECT";
    String lastMessage;
    String lastRxMessage;
    String lastTxMessage;
    String lastCqMessage;
    String lastCqGridSquare;
    /**
     * Zero means nothing directed to me has been seen. isDirectedToMe compares this with
     * lastHeardMillis.
     */
    long lastDirectedToMeMillis;
    RadioBand lastDirectedToMeBand;
    /**
     * A value of zero or less means not queued. The mark methods keep the first queue time.
     */
    long replyQueuedAtMillis;
    long cqQueuedAtMillis;
    /**
     * Read together with busyWithCallsign. isBusy needs both a future end time and a non-empty
     * partner.
     */
    long busyUntilMillis;
    String busyWithCallsign = "";
    int retryFailures;
    boolean workedToday;
    boolean workedBefore;
    long workedAtMillis;
    long lastPotaCqMillis;
    long lastSotaCqMillis;
    PotaSpot activePotaSpot;
    SotaSpot activeSotaSpot;
    PskReporterSpot lastPskReporterSpot;
    long lastPskReporterMillis;
    final ArrayList<StationTransaction> transactions = new ArrayList<>();
    final ArrayList<QsoLogEntry> completedQsos = new ArrayList<>();
    /**
     * Capped at 192 entries by recordStationEvent, which drops the oldest entry first.
     */
    final ArrayList<StationTransaction.Event> stationEvents = new ArrayList<>();
    final StationSignalTrack signalTrack = new StationSignalTrack();
    /**
     * The spot that directedReplySnapshot replays.
     */
    private DecodedSpot lastDirectedToMeSpot;
    boolean hasQsoExchangeEvidence;

    StationRecord(String callsign) {
        this.callsign = callsign;
    }

    /**
     * The fields are updated before currentTransaction receives the spot, so the transaction sees
     * the record already refreshed. gridSquare changes only when the spot carries a grid, so a
     * report message without a grid keeps the grid learned earlier. lastCqGridSquare, by contrast,
     * takes the CQ's grid even when that grid is null. lastHeardMillis is overwritten even by an
     * older spot.
     */
    void updateFrom(DecodedSpot spot) {
        signalTrack.observe(spot);
        lastHeardMillis = spot.timestampMillis;
        mode = spot.mode;
        lastKind = spot.kind;
        transmitSlot = spot.txSlotParity;
        receiveSlot = spot.rxSlotParity();
        lastSnr = spot.snr;
        lastDtSeconds = spot.timeOffset;
        audioFrequency = spot.audioFrequency;
        if (spot.gridSquare != null) gridSquare = spot.gridSquare;
        report = spot.report;
        lastMessageType = spot.messageType();
        lastDecodeMethod = spot.decodeMethod;
        lastMessage = spot.message;
        lastRxMessage = spot.message;
        if (spot.kind == SpotKind.CQ) {
            lastCqMessage = spot.message;
            lastCqGridSquare = spot.gridSquare;
        }
        // Math.max keeps the newest CQ time when an older spot is processed later.
        if (isPotaCqMessage(spot)) {
            lastPotaCqMillis = Math.max(lastPotaCqMillis, spot.timestampMillis);
        }
        if (isSotaCqMessage(spot)) {
            lastSotaCqMillis = Math.max(lastSotaCqMillis, spot.timestampMillis);
        }
        stateLabel = classifyState(spot);
        heardCount++;
        recordStationEvent(spot.timestampMillis, StationTransaction.Direction.RX, spot.message);
        StationTransaction transaction = currentTransaction();
        if (transaction != null) transaction.recordReceived(spot);
    }

    void markDirectedToMe(DecodedSpot spot) {
        if (spot == null) return;
        // Keeps the newest time and spot if spots arrive out of order.
        lastDirectedToMeMillis = Math.max(lastDirectedToMeMillis, spot.timestampMillis);
        if (spot.timestampMillis >= lastDirectedToMeMillis) lastDirectedToMeSpot = spot;
        // Only a grid call, a report or an R-report counts as exchange evidence. RRR, RR73 and 73
        // directed to me do not set the flag here.
        if (isExchangeEvidence(spot.messageType())) {
            hasQsoExchangeEvidence = true;
        }
    }

    /**
     * Returns null until markDirectedToMe has stored a spot. The copy replays that spot, so its
     * signal fields, state label and heardCount of 1 describe the directed message. Its
     * transactions and completedQsos start empty, so the replay reaches no transaction. country
     * and states are not copied and stay at their defaults unless enrichGeography is called on the
     * copy.
     */
    StationRecord directedReplySnapshot() {
        if (lastDirectedToMeSpot == null) return null;
        StationRecord copy = new StationRecord(callsign);
        copy.updateFrom(lastDirectedToMeSpot);
        copy.lastDirectedToMeSpot = lastDirectedToMeSpot;
        copy.lastDirectedToMeMillis = lastDirectedToMeMillis;
        copy.lastHeardBand = lastHeardBand;
        copy.lastDirectedToMeBand = lastDirectedToMeBand;
        copy.replyQueuedAtMillis = replyQueuedAtMillis;
        copy.cqQueuedAtMillis = cqQueuedAtMillis;
        copy.busyUntilMillis = busyUntilMillis;
        copy.busyWithCallsign = busyWithCallsign;
        copy.retryFailures = retryFailures;
        copy.workedToday = workedToday;
        copy.workedBefore = workedBefore;
        copy.workedAtMillis = workedAtMillis;
        copy.hasQsoExchangeEvidence = hasQsoExchangeEvidence;
        copy.activePotaSpot = activePotaSpot;
        copy.lastPotaCqMillis = lastPotaCqMillis;
        copy.activeSotaSpot = activeSotaSpot;
        copy.lastSotaCqMillis = lastSotaCqMillis;
        copy.lastTxMessage = lastTxMessage;
        copy.lastCqMessage = lastCqMessage;
        copy.lastCqGridSquare = lastCqGridSquare;
        // This runs after updateFrom, so it replaces the single sample that the replay fed in with
        // the source's full track.
        copy.signalTrack.copyFrom(signalTrack);
        return copy;
    }

    /**
     * gridSquare is copied before updateFrom so that a selected spot without a grid keeps the
     * known grid. Unlike directedReplySnapshot, this copies neither the CQ message nor its grid.
     * It sets directed state only when directedToMe is true; in that case lastDirectedToMeMillis
     * equals the replayed lastHeardMillis, so isDirectedToMe holds on the copy whenever the
     * timestamp is positive.
     */
    StationRecord selectionSnapshot(DecodedSpot selectedSpot, boolean directedToMe) {
        if (selectedSpot == null) return null;
        StationRecord copy = new StationRecord(callsign);
        copy.gridSquare = gridSquare;
        copy.updateFrom(selectedSpot);
        copy.lastHeardBand = lastHeardBand;
        copy.lastDirectedToMeBand = lastDirectedToMeBand;
        copy.replyQueuedAtMillis = replyQueuedAtMillis;
        copy.cqQueuedAtMillis = cqQueuedAtMillis;
        copy.busyUntilMillis = busyUntilMillis;
        copy.busyWithCallsign = busyWithCallsign;
        copy.retryFailures = retryFailures;
        copy.workedToday = workedToday;
        copy.workedBefore = workedBefore;
        copy.workedAtMillis = workedAtMillis;
        copy.hasQsoExchangeEvidence = hasQsoExchangeEvidence;
        copy.activePotaSpot = activePotaSpot;
        copy.lastPotaCqMillis = lastPotaCqMillis;
        copy.activeSotaSpot = activeSotaSpot;
        copy.lastSotaCqMillis = lastSotaCqMillis;
        copy.lastTxMessage = lastTxMessage;
        copy.signalTrack.copyFrom(signalTrack);
        if (directedToMe) copy.markDirectedToMe(selectedSpot);
        return copy;
    }

    /**
     * A second call does nothing until clearReplyQueued resets the time to zero, so the first
     * queue time is kept.
     */
    void markReplyQueued(long timestampMillis) {
        if (replyQueuedAtMillis <= 0) replyQueuedAtMillis = timestampMillis;
    }

    void markCqQueued(long timestampMillis) {
        if (cqQueuedAtMillis <= 0) cqQueuedAtMillis = timestampMillis;
    }

    void clearReplyQueued() {
        replyQueuedAtMillis = 0;
    }

    /**
     * True only when the newest heard spot is the one directed to me. For example, a directed spot
     * at 1000 followed by a CQ at 1015 gives lastHeard 1015, which differs from 1000, so the
     * result is false.
     */
    boolean isDirectedToMe() {
        return lastDirectedToMeMillis > 0 && lastDirectedToMeMillis == lastHeardMillis;
    }

    /**
     * Example: a CQ at 1,000,000 is still recent at now = 1,600,000, because 600,000 ≤ 600,000. It
     * is no longer recent at 1,600,001.
     */
    boolean hasRecentPotaCq(long now) {
        return lastPotaCqMillis > 0 && now - lastPotaCqMillis <= POTA_CQ_TTL_MILLIS;
    }

    boolean hasActivePotaSpot(long now) {
        return activePotaSpot != null && activePotaSpot.activeAt(now);
    }

    /**
     * Either an external POTA spot that is active now or a decoded CQ POTA within the TTL
     * qualifies.
     */
    boolean isPotaCandidate(long now) {
        return hasActivePotaSpot(now) || hasRecentPotaCq(now);
    }

    boolean hasRecentSotaCq(long now) {
        return lastSotaCqMillis > 0 && now - lastSotaCqMillis <= SOTA_CQ_TTL_MILLIS;
    }

    boolean hasActiveSotaSpot(long now) {
        return activeSotaSpot != null && activeSotaSpot.activeAt(now);
    }

    boolean isSotaCandidate(long now) {
        return hasActiveSotaSpot(now) || hasRecentSotaCq(now);
    }

    boolean isActivityCandidate(long now) {
        return isPotaCandidate(now) || isSotaCandidate(now);
    }

    boolean isBusy(long now) {
        return busyUntilMillis > now && !busyWithCallsign.isEmpty();
    }

    /**
     * A CQ from the station, a message addressed to me, or an RR73 or 73 clears the busy state.
     * Otherwise, a directed message to another callsign marks the station busy with that callsign
     * until the spot time plus busyMillis. busyMillis is raised to at least 1 ms. For example, a
     * spot at 10,000 with busyMillis 30,000 gives an end time of 40,000. A later spot at 20,000 to
     * a different callsign moves the end to 50,000 and switches the partner. The partner is always
     * the latest addressee, while the end time only grows.
     */
    void observeBusyState(DecodedSpot spot, String myCallsign, long busyMillis) {
        if (spot == null) return;
        String me = DecodeVisibility.normalize(myCallsign);
        String addressed = DecodeVisibility.normalize(spot.addressedCallsign);
        boolean cqFromStation = spot.kind == SpotKind.CQ;
        // A CQ, a call to me, or a sign-off frees the station.
        boolean freedStation = (!me.isEmpty() && me.equals(addressed))
                || spot.messageType() == FtxMessageType.RR73
                || spot.messageType() == FtxMessageType.SEVENTY_THREE;
        if (cqFromStation || freedStation) {
            busyUntilMillis = 0;
            busyWithCallsign = "";
            return;
        }
        // Skips messages addressed to the station's own callsign, so a station is not marked busy
        // with itself.
        if (spot.kind == SpotKind.DIRECTED && !addressed.isEmpty() && !addressed.equals(callsign)) {
            busyWithCallsign = addressed;
            busyUntilMillis = Math.max(busyUntilMillis, spot.timestampMillis + Math.max(1, busyMillis));
        }
    }

    boolean isReplyStandby(long now) {
        return ActivatorQueueFreshness.isStandby(this, now);
    }

    /**
     * Blank messages are ignored and others are stored trimmed. Any transmission counts as
     * exchange evidence.
     */
    void markTransmitted(String message) {
        if (message == null || message.trim().isEmpty()) return;
        lastTxMessage = message.trim();
        hasQsoExchangeEvidence = true;
    }

    /**
     * A null geography resolves to UNKNOWN. The states list is replaced, not merged.
     */
    void enrichGeography(StationGeography geography) {
        StationGeography.Result result = geography == null
                ? StationGeography.Result.UNKNOWN
                : geography.resolve(callsign, gridSquare);
        country = result.country;
        states.clear();
        states.addAll(result.states);
    }

    String statesText() {
        return String.join("/", states);
    }

    /**
     * Only the last transaction is checked. If it is completed, this returns null even when an
     * earlier transaction is still open.
     */
    StationTransaction currentTransaction() {
        if (transactions.isEmpty()) return null;
        StationTransaction latest = transactions.get(transactions.size() - 1);
        return latest.status() == StationTransaction.Status.COMPLETED ? null : latest;
    }

    StationTransaction latestTransaction() {
        return transactions.isEmpty() ? null : transactions.get(transactions.size() - 1);
    }

    List<StationTransaction> transactionHistory() {
        return Collections.unmodifiableList(transactions);
    }

    /**
     * lastPskReporterMillis uses the caller's now, not a time taken from the spot, and it only
     * moves forward. The event text is the receiver callsign and locator, followed by the SNR when
     * that text is non-empty.
     */
    void observePskReporterSpot(PskReporterSpot spot, long now) {
        if (spot == null) return;
        lastPskReporterSpot = spot;
        lastPskReporterMillis = Math.max(lastPskReporterMillis, now);
        recordStationEvent(now, StationTransaction.Direction.CONTEXT,
                "PSK " + spot.receiverCallsign + " " + spot.receiverLocator + (spot.snrText().isEmpty() ? "" : " " + spot.snrText()));
    }

    /**
     * Only the immediately previous event is compared, so an exact repeat (same time, direction
     * and text) is dropped only when consecutive. A repeat separated by another event is stored
     * again. When the 193rd event is added, the oldest is removed.
     */
    void recordStationEvent(long timestampMillis, StationTransaction.Direction direction, String text) {
        StationTransaction.Event event = new StationTransaction.Event(timestampMillis, direction, text);
        if (event.text.isEmpty()) return;
        if (!stationEvents.isEmpty()) {
            StationTransaction.Event last = stationEvents.get(stationEvents.size() - 1);
            if (last.timestampMillis == event.timestampMillis
                    && last.direction == event.direction
                    && last.text.equals(event.text)) return;
        }
        stationEvents.add(event);
        if (stationEvents.size() > 192) {
            stationEvents.remove(0);
        }
    }

    boolean hasQsoExchangeEvidence() {
        return hasQsoExchangeEvidence;
    }

    /**
     * Overrides the exchange label until clearRetryLimit runs or the next updateFrom replaces it.
     */
    void markRetryLimit() {
        retryFailures++;
        stateLabel = "RETRY LIMIT";
    }

    void clearRetryLimit() {
        retryFailures = 0;
        // The label is restored from lastMessageType only if nothing has replaced it since. A
        // newer spot will already have set its own label.
        if ("RETRY LIMIT".equals(stateLabel)) {
            stateLabel = stateLabelFor(lastMessageType);
        }
    }

    /**
     * Only one of worked-today, worked-history or reply is shown, in that order of precedence. The
     * POTA and SOTA tags are checked against the wall clock at call time. The SNR is rounded and
     * clamped by formatDb.
     */
    String queueLine(int queueNumber) {
        StringBuilder out = new StringBuilder();
        out.append(queueNumber).append(". ").append(callsign).append(" ").append(stateLabel);
        out.append(" ").append(formatDb(lastSnr)).append("dB ").append(audioFrequency).append("Hz");
        out.append(" listen=").append(receiveSlot == null ? "?" : receiveSlot.label);
        if (lastDecodeMethod.suspect) out.append(" AP?");
        if (gridSquare != null) out.append(" grid=").append(gridSquare);
        if (report != null) out.append(" rpt=").append(report);
        if (workedToday) out.append(" worked-today");
        else if (workedBefore) out.append(" worked-history");
        else if (isDirectedToMe()) out.append(" reply");
        if (isPotaCandidate(System.currentTimeMillis())) out.append(" pota");
        if (isSotaCandidate(System.currentTimeMillis())) out.append(" sota");
        out.append(" heard=").append(formatUtc(lastHeardMillis));
        return out.toString();
    }

    /**
     * The signal summary falls back to the latest audio frequency, the last dt in milliseconds,
     * and an 1800 ms dt tolerance when the track has too few samples. For example, dt 0.456 s
     * gives a fallback of 456 ms.
     */
    String stationLine() {
        StringBuilder out = new StringBuilder();
        out.append(callsign)
                .append(" last=").append(formatUtc(lastHeardMillis))
                .append(" state=").append(stateLabel)
                .append(" kind=").append(lastKind)
                .append(" method=").append(lastDecodeMethod.label)
                .append(workedToday ? " worked=today" : workedBefore ? " worked=history" : "")
                .append(" tx=").append(transmitSlot == null ? "?" : transmitSlot.label)
                .append(" rx=").append(receiveSlot == null ? "?" : receiveSlot.label)
                .append(" count=").append(heardCount)
                .append(country.isEmpty() ? "" : " country=" + country)
                .append(states.isEmpty() ? "" : " states=" + statesText())
                .append(" dt=").append(String.format(Locale.US, "%+.2fs", lastDtSeconds))
                .append(" ").append(signalTrack.summary(audioFrequency, (int) Math.round(lastDtSeconds * 1000.0), 1800))
                .append(" rxMsg=").append(lastRxMessage)
                .append(lastTxMessage == null ? "" : " txMsg=" + lastTxMessage)
                .append(latestTransaction() == null ? "" : " qso=" + latestTransaction().status());
        return out.toString();
    }

    private static String classifyState(DecodedSpot spot) {
        if (spot == null) return "DIRECT";
        return stateLabelFor(spot.messageType());
    }

    /**
     * Maps message types to exchange steps out of six. RRR and RR73 both map to step 5. Null or
     * other types map to "DIRECT".
     */
    private static String stateLabelFor(FtxMessageType messageType) {
        if (messageType == null) return "DIRECT";
        switch (messageType) {
            case DIRECTED_GRID:
                return "2/6 CALL";
            case SIGNAL_REPORT:
                return "3/6 RPT";
            case R_SIGNAL_REPORT:
                return "4/6 RRPT";
            case RRR:
                return "5/6 RRR";
            case RR73:
                return "5/6 RR73";
            case SEVENTY_THREE:
                return "6/6 DONE";
            case CQ:
                return "1/6 CQ";
            default:
                return "DIRECT";
        }
    }

    /**
     * The match ignores case because the message is upper-cased first. "cq pota ..." matches,
     * while "CQ DX ..." and a bare "CQ" do not.
     */
    private static boolean isPotaCqMessage(DecodedSpot spot) {
        if (spot == null || spot.kind != SpotKind.CQ || spot.message == null) return false;
        String[] tokens = spot.message.trim().toUpperCase(Locale.US).split("\\s+");
        return tokens.length >= 2 && "CQ".equals(tokens[0]) && "POTA".equals(tokens[1]);
    }

    private static boolean isSotaCqMessage(DecodedSpot spot) {
        if (spot == null || spot.kind != SpotKind.CQ || spot.message == null) return false;
        String[] tokens = spot.message.trim().toUpperCase(Locale.US).split("\\s+");
        return tokens.length >= 2 && "CQ".equals(tokens[0]) && "SOTA".equals(tokens[1]);
    }

    private static boolean isExchangeEvidence(FtxMessageType messageType) {
        return messageType == FtxMessageType.DIRECTED_GRID
                || messageType == FtxMessageType.SIGNAL_REPORT
                || messageType == FtxMessageType.R_SIGNAL_REPORT;
    }

    /**
     * Shows only the UTC time of day, with no date. A value of 0 renders as "00:00:00Z".
     */
    private static String formatUtc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Rounds, clamps to ±99 and always shows a sign. For example, -7.4 gives "-7", 0.2 gives "+0"
     * and 120 gives "+99".
     */
    private static String formatDb(double value) {
        int db = (int) Math.round(value);
        if (db > 99) {
            db = 99;
        } else if (db < -99) {
            db = -99;
        }
        return String.format(Locale.US, "%+d", db);
    }
}
