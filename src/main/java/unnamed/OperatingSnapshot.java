package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything the operating card shows, taken at one instant so that one render never mixes two
 * states. The bridge fills the station part and the slot's runtime the rest; a field left unset
 * keeps its empty value (blank text, empty list, false, zero).
 */
public final class OperatingSnapshot {
    /** The instant the snapshot was taken, on the app's UTC clock. */
    public long nowMillis;
    public String timeText = "";
    public SessionSnapshot session;
    public long frequencyHz;
    public ArrayList recentTransmits = new ArrayList();
    public Activation activeQso;

    // The mode that sets the slot length, and the slot parity of the QSO's and of CQ's next TX.
    public FtMode timing;
    public OperatorId slot;
    public OperatorId cqSlot;
    public String partnerCall = "";
    /** The call the next queued transmission goes to. */
    public String txPartner = "";
    public long scheduledTxAt;
    public QsoState qsoState = QsoState.IDLE;
    public String nextReplyHint = "";
    public Readiness readiness;
    public OperatingStatus status;
    public boolean radioReady;
    public boolean transmitting;

    public boolean cqActive;
    public boolean cqStopping;
    public int maxCalls;
    public int callsMade;
    public int callProgress;
    public CallStatus cqResult;
    public long cqEndedAt;
    public boolean autoReplies;

    public boolean huntRunning;
    public String huntTarget = "";
    public List huntCandidates = new ArrayList();
    public long huntEndedAt;
    public int huntStopReason;

    public List pendingLogs = new ArrayList();
    public List stages = new ArrayList();
    public String queuedMessage = "";
    public String sentMessage = "";
    public int retryCount;
    public int retryLimit;
    public boolean canLog;
    public boolean txArmed;
    public boolean txPaused;
    public boolean txProtection;
    public TxSwitchState txSwitch;

    public DecodeRecord currentDecode;
    // The selected decode (value, a DecodeRecord) and when it was selected.
    public CachedValue selection;
    public double dtWarnThreshold;
    public LocalReport localReport = LocalReport.EMPTY;
    public Object reportContext;
    public boolean showActivity;
    public ActivityProgress activity;
    public String locationText = "";
    public String distanceText = "";

    public OperatingSnapshot() {
    }

    /** A copy whose lists are its own, so later changes to the source do not reach it. */
    public OperatingSnapshot(OperatingSnapshot source) {
        nowMillis = source.nowMillis;
        timeText = source.timeText;
        session = source.session;
        frequencyHz = source.frequencyHz;
        recentTransmits = new ArrayList(source.recentTransmits);
        activeQso = source.activeQso;
        timing = source.timing;
        slot = source.slot;
        cqSlot = source.cqSlot;
        partnerCall = source.partnerCall;
        txPartner = source.txPartner;
        scheduledTxAt = source.scheduledTxAt;
        qsoState = source.qsoState;
        nextReplyHint = source.nextReplyHint;
        readiness = source.readiness;
        status = source.status;
        radioReady = source.radioReady;
        transmitting = source.transmitting;
        cqActive = source.cqActive;
        cqStopping = source.cqStopping;
        maxCalls = source.maxCalls;
        callsMade = source.callsMade;
        callProgress = source.callProgress;
        cqResult = source.cqResult;
        cqEndedAt = source.cqEndedAt;
        autoReplies = source.autoReplies;
        huntRunning = source.huntRunning;
        huntTarget = source.huntTarget;
        huntCandidates = new ArrayList(source.huntCandidates);
        huntEndedAt = source.huntEndedAt;
        huntStopReason = source.huntStopReason;
        pendingLogs = new ArrayList(source.pendingLogs);
        stages = new ArrayList(source.stages);
        queuedMessage = source.queuedMessage;
        sentMessage = source.sentMessage;
        retryCount = source.retryCount;
        retryLimit = source.retryLimit;
        canLog = source.canLog;
        txArmed = source.txArmed;
        txPaused = source.txPaused;
        txProtection = source.txProtection;
        txSwitch = source.txSwitch;
        currentDecode = source.currentDecode;
        selection = source.selection;
        dtWarnThreshold = source.dtWarnThreshold;
        localReport = source.localReport;
        reportContext = source.reportContext;
        showActivity = source.showActivity;
        activity = source.activity;
        locationText = source.locationText;
        distanceText = source.distanceText;
    }

    /**
     * Whether a QSO is under way: a partner is set and the exchange has started and not been
     * suspended. A complete QSO still counts until the partner is cleared.
     */
    public boolean inQso() {
        return !partnerCall.isEmpty() && qsoState != QsoState.IDLE && qsoState != QsoState.SUSPENDED;
    }
}
