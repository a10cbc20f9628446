/*
 * Serves two roles picked by the constructor, which store different types in the same Object
 * fields. Built from a lease and a TxAttempt, it is a RecordCallback that emits one pipe-delimited
 * TX_ATTEMPT line per stage, keeps the first failure code in an AttemptRecorder and releases the
 * lease in finish. Built from a RadioSession and a task scope, refresh decides whether to submit
 * an RfPowerTask for the current session, USB device and band, publishing a SpotReport in state
 * and bumping a generation counter on every path. Each method casts fields to its own role's
 * types, so it only works on an object built by the matching constructor.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import app.belleto.app.MainActivity;

import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class RfPowerAdjuster implements RecordCallback {
    public Object state;
    public final Object subject;
    public final Object context;
    public final Object provider;
    public final Object host;
    public final Object tracker;
    public Object extra;
    public Object recorder;
    public long startTime;
    public long stageTime;

    public RfPowerAdjuster(
            ReleaseToken lease,
            TxAttempt attempt,
            LongSupplier wallClock,
            LongSupplier elapsedClock,
            Consumer consumer,
            String label,
            Consumer listener,
            ReleaseHandle leaseHandle
    ) {
        state = "created";
        // subject is the fixed identity prefix repeated in every stage line.
        subject = "lease=" + lease.id + " source=" + lease.kind + " mode=" + attempt.mode + " slot=" + attempt.slot;
        this.context = attempt;
        this.provider = wallClock;
        this.host = elapsedClock;
        this.tracker = leaseHandle;
        // The sink is shared: logStage writes to it through extra, and the recorder is handed the
        // same object.
        final ConsumerAdapter sink = new ConsumerAdapter(25, leaseHandle);
        extra = sink;
        this.recorder = new AttemptRecorder(lease, attempt, label, sink, listener);
        // Both marks start at construction, so the first stage reports equal elapsedMs and
        // stageMs.
        stageTime = startTime = elapsedClock.getAsLong();
    }

    public RfPowerAdjuster(
            RadioSession radioSession,
            RuntimeServiceHub runtimeServices,
            ScopedTasks screenLifetime,
            MainActivityBridge bridge
    ) {
        // In this role startTime and stageTime hold radio session ids, with -1 meaning none yet;
        // tracker holds the generation counter and state holds the published SpotReport.
        startTime = -1L;
        stageTime = -1L;
        tracker = new BandState();
        state = new SpotReport(RigModel.UNKNOWN, "");
        // Logs, then throw null raises a NullPointerException when any of the three required
        // collaborators is missing.
        if (radioSession == null || runtimeServices == null || screenLifetime == null) {
            Log2.error("RF power setup dependencies are required.");
            throw null;
        }
        this.subject = radioSession;
        this.context = runtimeServices;
        this.provider = screenLifetime;
        this.host = bridge;
    }

    /** Returns 1 when the failure chain holds an interruption (and interruption counts), else 2. */
    public static int classifyFailure(Throwable error, boolean interruptible) {
        int depth = 0;
        // Walks at most 32 causes, and skips the walk entirely when interruptible is false; for
        // example, an ExecutionException caused by an InterruptedException yields 1 when
        // interruptible and 2 otherwise.
        for (; interruptible && error != null && depth < 32; error = error.getCause(), depth++) {
            if (error instanceof InterruptedException) {
                return 1;
            }
        }
        return 2;
    }

    public static void checkConnectionUnchanged(final RadioSession radio, final long requestedSessionId) {
        // An inactive radio or a session id other than the requested one only logs a warning;
        // nothing is thrown, so the caller carries on.
        if (!radio.isActive() || radio.getLastTime() != requestedSessionId) {
            Log3.warn("Radio connection changed before RF power adjustment.");
        }
    }

    public static boolean isSupportedRadio(final RigModel model) {
        // Models outside this list make refresh reset the status rather than submit a power task.
        return model == RigModel.IC705
                || model == RigModel.IC7300
                || model == RigModel.IC7300MK2
                || model == RigModel.IC7100
                || model == RigModel.IC718
                || model == RigModel.IC7610
                || model == RigModel.IC9700
                || model == RigModel.IC905
                || model == RigModel.G90;
    }

    /**
     * Synchronized so that concurrent stages update state and stageTime and reach the sink in
     * order. Worked numbers: startTime 1000, stageTime 1500 and an elapsed clock of 1800 give
     * elapsedMs=800 and stageMs=300; each margin is a TxAttempt deadline minus the wall clock, and
     * it goes negative once that deadline has passed.
     */
    public synchronized void logStage(String stage, String detail) {
        this.state = stage;
        if (detail == null) {
            detail = "";
        } else if (detail.length() > 256) {
            // Longer details become the first 256 characters plus an ellipsis, 257 in all; a null
            // detail becomes empty.
            detail = detail.substring(0, 256).concat("\u2026");
        }
        final long wallNow = ((LongSupplier) this.provider).getAsLong();
        ((AttemptRecorder) recorder).recordStage(wallNow, stage);
        final long elapsedNow = ((LongSupplier) host).getAsLong();
        final String line = "TX_ATTEMPT|" + (String) subject + "|stage=" + stage + "|at=" + wallNow
                + "|elapsedMs=" + (elapsedNow - startTime)
                + "|stageMs=" + (elapsedNow - stageTime)
                + "|pttMarginMs=" + (((TxAttempt) context).pttDeadline - wallNow)
                + "|signalMarginMs=" + (((TxAttempt) context).signalDeadline - wallNow)
                + "|thread=" + Thread.currentThread().getName() + "|" + detail;
        // Moving stageTime here makes each stageMs the gap since the previous logStage call.
        stageTime = elapsedNow;
        // Swallowing sink errors keeps a broken log from aborting the transmit attempt that is
        // being logged.
        try {
            ((Consumer) extra).accept(line);
        } catch (RuntimeException | LinkageError e) {
            // Logging failures are ignored.
        }
    }

    @Override
    public void record(String stage, String detail) {
        logStage(stage, detail);
    }

    /** Marks the start of the closeout that releases the TX owner named by ownerLabel. */
    public void begin(String ownerLabel, long ownerId) {
        logStage("closeout", "owner=" + ownerLabel + " ownerId=" + ownerId);
    }

    public void logFailure(String message, Throwable error, boolean interruptible) {
        // Outcome 1 logs stage canceled with the caller's message as the reason; outcome 2 logs
        // failed with error.toString() as the reason.
        final int outcome = classifyFailure(error, interruptible);
        logStage(outcome == 1 ? "canceled" : "failed",
                new StringBuilder("outcome=").append(outcome != 1 ? outcome != 2 ? "null" : "FAILED" : "CANCELED")
                        .append(" reason=").append(outcome != 1 ? error.toString() : message).toString());
    }

    public void finish(boolean success) {
        final ReleaseHandle lease = (ReleaseHandle) this.tracker;
        // The release sits in finally, so the lease is freed even when the recorder's finish
        // throws.
        try {
            ((AttemptRecorder) recorder).finish(success);
        } finally {
            lease.release();
        }
    }

    public void recordFailure(int code, String detail) {
        final AttemptRecorder attemptRecorder = (AttemptRecorder) this.recorder;
        // Locks on the recorder so that this check-and-set is atomic against other code locking
        // the same object; only the first nonzero code is kept, and a finished recorder or a zero
        // code changes nothing.
        synchronized (attemptRecorder) {
            if (attemptRecorder.finished || code == 0 || attemptRecorder.failureCode != 0) {
                return;
            }
            attemptRecorder.failureCode = code;
            attemptRecorder.failureDetail = AttemptRecorder.sanitize(detail);
        }
    }

    public void refresh() {
        final BandState bandState = (BandState) this.tracker;
        final MainActivityBridge bridge = (MainActivityBridge) this.host;
        final MainActivity activity = bridge.activity;
        final RadioSession radio = (RadioSession) this.subject;
        final RigModel rawModel = radio.currentStatus();
        final RigModel model = rawModel == null ? RigModel.UNKNOWN : rawModel;
        final Band desiredBand = (Band) radio.rebuildSchedule().target;
        // Without a radio lock, or with an unsupported model, control falls through to the reset
        // at the end.
        if (radio.hasLock() && isSupportedRadio(model)) {
            // A new task runs only while not transmitting, and only when no offset is known yet or
            // the session, model or band differs from the last submitted task; otherwise the
            // current status stays as it is.
            if (!bridge.isTransmitting()
                    && (!((SpotReport) state).hasOffset
                    || startTime != radio.getLastTime()
                    || ((SpotReport) state).source != model
                    || (Band) extra != desiredBand)) {
                final UsbDevice cabledRadioDevice =
                        ((ActivityBinding) activity.controllers.ui).attachedDevice();
                // Without an attached USB radio that the app has permission for, publishes an
                // unavailable status and submits nothing.
                if (cabledRadioDevice == null || activity.usbManager == null || !activity.usbManager.hasPermission(cabledRadioDevice)) {
                    bandState.generation += 1L;
                    this.stageTime = -1L;
                    this.state = new SpotReport(model, "CAT connection unavailable.");
                    bridge.refreshOperating();
                    return;
                }
                final ParamSet action = new ParamSet(0, desiredBand);
                final long sessionId = radio.getLastTime();
                // The task carries the generation after this bump as taskSerial; every later bump,
                // on any path, leaves it behind the current generation.
                final long taskSerial = bandState.generation += 1L;
                // startTime and extra remember the session and band just submitted, and the
                // condition above compares against them on the next refresh.
                startTime = sessionId;
                extra = desiredBand;
                final SpotReport previous = (SpotReport) this.state;
                // Index, status, level and context carry over only when model, band and session
                // all match the previous report; otherwise they restart at defaults.
                final boolean sameSession = previous.source == model
                        && (Band) this.recorder == desiredBand
                        && this.stageTime == sessionId;
                this.state = new SpotReport(model, sameSession ? previous.index : null,
                        sameSession ? previous.status : PowerSource.UNKNOWN,
                        desiredBand, sameSession ? previous.level : 0, true, "", null,
                        sameSession ? previous.context : null);
                bridge.refreshOperating();
                // A refused submission bumps the generation again and keeps the previous readings,
                // replacing the message with "App is stopping.".
                if (!((ScopedTasks) provider).submit(
                        new RfPowerTask(this, sessionId, cabledRadioDevice, action, taskSerial, model, desiredBand),
                        "radio-rf-power-setting")) {
                    bandState.generation += 1L;
                    final SpotReport current = (SpotReport) this.state;
                    this.state = new SpotReport(model, current.index, current.status, current.band,
                            current.level, "App is stopping.");
                    bridge.refreshOperating();
                }
            }
            return;
        }
        // Reset path: bumps the generation and publishes an empty report for the model.
        bandState.generation += 1L;
        this.stageTime = -1L;
        this.state = new SpotReport(model, "");
        bridge.refreshOperating();
    }

    public void reportFailure(final RigModel model, final String message) {
        ((BandState) tracker).generation += 1L;
        // Keeps the last readings and band, replaces the message, and sets false the flag that
        // refresh sets to true.
        final SpotReport currentStatus = (SpotReport) state;
        state = new SpotReport(model == null ? RigModel.UNKNOWN : model, currentStatus.index,
                currentStatus.status, currentStatus.band, currentStatus.level, false,
                message, null, currentStatus.context);
        ((MainActivityBridge) host).refreshOperating();
    }
}
