package unnamed;

import java.util.List;

/**
 * One reading of everything the operating status panel shows, taken by
 * RadioStatusPublisher.snapshot: the QSO and queued stations, readiness and TX capability, the
 * cycle, CAT and transmit gates, the clock the TX timing rests on, the hunter, the QSO session and
 * its messages, the pending log entries, the CQ settings, the target's location and distance and
 * the operating experience. The values are copied when the snapshot is built, so the panel and the
 * status signature read one consistent state.
 */
public final class StatusPanelSnapshot {
    /** The active QSO's station (primary) and the CQ candidate (secondary). */
    public final AppSupport qso;
    public final SpotSummary queuedSpot;
    public final SpotSummary target;
    public final ReadinessSummary readiness;
    public final boolean transmitAllowed;
    public final TxCapability capability;
    public final FtMode slot;
    public final boolean cycleRunning;
    public final long snapshotMs;
    public final boolean autoMode;
    public final boolean catConnected;
    public final boolean transmitEnabled;
    public final boolean gateOpen;
    public final boolean transmitting;
    public final boolean keyedIdle;
    public final ClockSource timingSource;
    public final long timingAtMs;
    public final boolean hunterActive;
    public final int stopReason;
    public final long hunterSinceMs;
    public final String hunterStatus;
    public final List hunterStations;
    public final boolean busy;
    public final String targetCall;
    public final boolean sessionIdle;
    public final QsoState qsoState;
    public final OperatorId parity;
    public final String messageText;
    public final String preparedCall;
    public final String preparedText;
    public final TxProgress progress;
    public final Long preparedAtMs;
    public final String summary;
    public final int retries;
    public final int period;
    public final List messages;
    public final List pending;
    public final OperatorId cqParity;
    public final String cqMessage;
    public final int watchdog;
    public final int attempts;
    public final double cqDelay;
    public final String location;
    public final String distanceText;
    public final TargetInfo targetInfo;
    public final DistanceFormatter units;
    public final ExperienceState experience;
    /**
     * The text on the air now: the running sequence's frame while it is sent, else the prepared
     * message, else the message the session sends next; empty when there is none.
     */
    public final String liveMessage;

    public StatusPanelSnapshot(AppSupport qso, SpotSummary queuedSpot, SpotSummary target, ReadinessSummary readiness,
            boolean transmitAllowed, TxCapability capability, FtMode slot, boolean cycleRunning, long snapshotMs,
            boolean autoMode, boolean catConnected, boolean transmitEnabled, boolean gateOpen, boolean transmitting,
            boolean keyedIdle, ClockSource timingSource, long timingAtMs, boolean hunterActive, int stopReason,
            long hunterSinceMs, String hunterStatus, List hunterStations, boolean busy, String targetCall,
            boolean sessionIdle, QsoState qsoState, OperatorId parity, String messageText, String preparedCall,
            String preparedText, TxProgress progress, Long preparedAtMs, String summary, int retries, int period,
            List messages, List pending, OperatorId cqParity, String cqMessage, int watchdog, int attempts,
            double cqDelay, String location, String distanceText, TargetInfo targetInfo, DistanceFormatter units,
            ExperienceState experience) {
        this.qso = qso;
        this.queuedSpot = queuedSpot;
        this.target = target;
        this.readiness = readiness;
        this.transmitAllowed = transmitAllowed;
        this.capability = capability;
        this.slot = slot;
        this.cycleRunning = cycleRunning;
        this.snapshotMs = snapshotMs;
        this.autoMode = autoMode;
        this.catConnected = catConnected;
        this.transmitEnabled = transmitEnabled;
        this.gateOpen = gateOpen;
        this.transmitting = transmitting;
        this.keyedIdle = keyedIdle;
        this.timingSource = timingSource;
        this.timingAtMs = timingAtMs;
        this.hunterActive = hunterActive;
        this.stopReason = stopReason;
        this.hunterSinceMs = hunterSinceMs;
        this.hunterStatus = hunterStatus;
        this.hunterStations = hunterStations;
        this.busy = busy;
        this.targetCall = targetCall;
        this.sessionIdle = sessionIdle;
        this.qsoState = qsoState;
        this.parity = parity;
        this.messageText = messageText;
        this.preparedCall = preparedCall;
        this.preparedText = preparedText;
        this.progress = progress;
        this.preparedAtMs = preparedAtMs;
        this.summary = summary;
        this.retries = retries;
        this.period = period;
        this.messages = messages;
        this.pending = pending;
        this.cqParity = cqParity;
        this.cqMessage = cqMessage;
        this.watchdog = watchdog;
        this.attempts = attempts;
        this.cqDelay = cqDelay;
        this.location = location;
        this.distanceText = distanceText;
        this.targetInfo = targetInfo;
        this.units = units;
        this.experience = experience;
        if (progress != null && progress.sending && !progress.text.isEmpty()) {
            this.liveMessage = progress.text;
        } else if (preparedText != null && !preparedText.isEmpty()) {
            this.liveMessage = preparedText;
        } else {
            this.liveMessage = messageText == null ? "" : messageText;
        }
    }
}
