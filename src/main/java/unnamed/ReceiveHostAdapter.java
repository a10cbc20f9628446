/*
 * Connects a MainActivity to RadioAudioDevice and to the callbacks that the receive, decode, QSO
 * and UI components make. Each method works through the activity's session feeds, queue, TX
 * coordinator, rig poller or views, and the adapter keeps no state of its own beyond
 * lastInteractionMillis. Receive work follows a fixed order. captureContext takes a snapshot of
 * mode, band and settings. captureRxWindow turns one window into a DecodeJob with a post-transmit
 * recovery verdict. enqueueDecode admits the job to the Decoder's bounded queue. decodeWindow
 * decodes it and applies it to the QSO workflow only while the operating context is still current.
 * The int mode picks a variant in methods such as log, scheduleRefresh and isStopping.
 */
package unnamed;

import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.view.View;
import android.widget.TextView;

import app.belleto.app.Decoder;
import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

public final class ReceiveHostAdapter
implements RadioAudioDevice {
    /**
     * Set once in the constructor. It picks between the two branches of the switch statements
     * below. A method with no case for a given value takes its default branch.
     */
    public final int mode;
    /**
     * The activity that every call reads from or posts to. Nothing here checks whether it is still
     * alive, except isStopping and isActivityGone.
     */
    public final MainActivity activity;
    /** Host-clock time of the operator's last tap on a station; 0 before the first. */
    public volatile long lastInteractionMillis;

    public ReceiveHostAdapter(final MainActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    // Primary is receive: ready while receive audio is being captured. Secondary is transmit:
    // ready while a queued transmission is armed (TxCoordinator.setArmed).
    public boolean isPrimaryReady() {
        // Both switch paths read the rig poller's running flag, so the result is the same for any
        // mode.
        switch (this.mode) {
            default: {
                return this.activity.rigPoller.state().running;
            }
            case 16: 
        }
        return this.activity.rigPoller.state().running;
    }


    public boolean isSecondaryReady() {
        // Both paths read txCoordinator.pending, so mode 16 and every other value give the same
        // answer.
        switch (this.mode) {
            default: {
                return this.activity.txCoordinator.pending;
            }
            case 16: 
        }
        return this.activity.txCoordinator.pending;
    }

    /**
     * Takes one consistent snapshot of mode, device, band, queue generation and decoder settings
     * under the queue's lock (the activity's QsoQueueManager; the generation read re-enters it).
     */
    public ContextBridge captureContext() {
        // firstFeed is cast to RuntimeServiceHub, and its target is then cast to
        // MainActivityBridge. Each value below is read through that bridge, so a session with a
        // different feed type fails here with ClassCastException before any lock is taken.
        RuntimeServiceHub firstFeed = (RuntimeServiceHub) this.activity.session.firstFeed;
        ContextBridge context;
        // The snapshot is taken inside one synchronized block on the queue. A concurrent queue
        // change therefore cannot land between the generation read and the reads of mode, device
        // and band.
        synchronized (((MainActivityBridge) firstFeed.target).activity.queue) {
            FtMode radioMode = ((MainActivityBridge) firstFeed.target).currentMode();
            AudioDeviceInfo info = ((ActivityBinding) ((MainActivityBridge) firstFeed.target).activity.session.host).captureDevice();
            Band band = ((MainActivityBridge) firstFeed.target).currentBand();
            QsoQueueManager queue = ((MainActivityBridge) firstFeed.target).activity.queue;
            long generation;
            synchronized (queue) {
                generation = queue.generation;
            }
            // Decode effort is loaded once for the settings value. loadDecodeEffort is called
            // again below only to reach its parse method for the stored search configuration.
            PortSettings settings = ((MainActivityBridge) firstFeed.target).activity.settingsStore.loadDecodeEffort();
            RuntimeServiceHub settingsStore = ((MainActivityBridge) firstFeed.target).activity.settingsStore;
            DecoderOptions searchConfig;
            try {
                // When the key is absent, getString returns null and that null is passed straight
                // to parse. A value stored under this key with a non-string type makes getString
                // throw ClassCastException, which the catch below handles.
                String string = ((SharedPreferences) settingsStore.target).getString("decoder_search_configuration", null);
                searchConfig = settingsStore.loadDecodeEffort().parse(string);
            } catch (ClassCastException e) {
                // A stored value of the wrong type falls back to the default configuration.
                searchConfig = new DecoderOptions();
            }
            // The six values captured under the lock go into one ContextBridge. captureRxWindow
            // later reads mode, device, band, generation, settings and search configuration from
            // that object, not from the live activity.
            context = new ContextBridge(radioMode, info, band, generation, settings, searchConfig);
        }
        return context;
    }

    @Override
    public void log(String string2) {
        // Mode 11 writes through the ClockHost feed with false as its second argument. Every other
        // mode writes through the host binding's logMessage.
        switch (this.mode) {
            default: {
                ((ActivityBinding) this.activity.session.host).logMessage(string2);
                return;
            }
            case 11: 
        }
        ((ClockHost) this.activity.session.secondFeed).log(string2, false);
    }

    @Override
    public void onAudio(short[] samples, int offset, int length) {
        ((RuntimeServiceHub) this.activity.session.firstFeed).enqueueAudio(samples, offset, length);
    }

    @Override
    public String captureSummary() {
        // Both branches call rigPoller.describe, so mode 17 gives the same summary as any other
        // mode.
        switch (this.mode) {
            default: {
                return this.activity.rigPoller.describe();
            }
            case 17: 
        }
        return this.activity.rigPoller.describe();
    }

    @Override
    public UsbDevice usbDevice() {
        // The USB device comes from the host binding at each call; nothing is cached here.
        return ((ActivityBinding) this.activity.session.host).usbDevice();
    }

    @Override
    public String feedStatus() {
        // Both branches return the ClockHost status line, so the value does not depend on mode.
        switch (this.mode) {
            default: {
                return ((ClockHost) this.activity.session.secondFeed).statusLine();
            }
            case 17: 
        }
        return ((ClockHost) this.activity.session.secondFeed).statusLine();
    }

    @Override
    public TuneOptions tuneOptions() {
        // A new TuneOptions is built from the activity's options on every call, so callers do not
        // receive the activity's own field object.
        return new TuneOptions(this.activity.tuneOptions);
    }

    @Override
    public double inputLevel() {
        // The level is read from the activity's audio level meter at the time of the call.
        return this.activity.audioLevels.currentLevel();
    }

    @Override
    public void resetCapture() {
        // Both branches restart the rig poller, so mode only decides which return path runs.
        switch (this.mode) {
            default: {
                this.activity.rigPoller.restart();
                return;
            }
            case 17: 
        }
        this.activity.rigPoller.restart();
    }

    @Override
    public double dialFrequency() {
        // The dial frequency comes from the host binding's bridge in hertz. buildSweepPlan
        // truncates this double to a long.
        return ((ActivityBinding) this.activity.session.host).bridge.dialFrequencyHz();
    }

    @Override
    public AudioDeviceInfo audioDevice() {
        return ((ActivityBinding) this.activity.session.host).activeAudioDevice();
    }

    @Override
    public long nowMillis() {
        // This uses Clock.nowMillis. Other methods here read the host binding's clockMillis
        // instead, so timestamps from the two sources should not be mixed without care.
        return Clock.nowMillis();
    }

    public void showNotice(String string2) {
        // Modes 6, 8 and 9 leave the switch and reach the same showNotice call as the default
        // branch.
        switch (this.mode) {
            default: {
                ((ActivityBinding) this.activity.session.host).showNotice(string2);
                return;
            }
            case 6: 
            case 8: 
            case 9: 
        }
        ((ActivityBinding) this.activity.session.host).showNotice(string2);
    }

    /**
     * Starts the likelihood tracker for a newly targeted station. It takes the station's spot
     * summary for the target's mode and current band, estimates the QSO likelihood, and hands the
     * estimate to the tracker with the host clock time.
     */
    public void trackLikelihood(CqMessage target) {
        MainActivity activity = this.activity;
        LikelihoodTracker likelihoodTracker = activity.likelihoodTracker;
        QsoQueueManager qsoQueueManager = activity.queue;
        FtMode radioMode = target.mode;
        Band band = ((ClockHost) activity.session.secondFeed).currentBand();
        SpotSummary spotSummary;
        // The spot summary is read under the queue lock so it is not read while another thread is
        // changing the queue.
        synchronized (qsoQueueManager) {
            spotSummary = qsoQueueManager.getSpotSummary(radioMode, band, target.call);
        }
        // The band is read a second time here. The tracker receives this later value, while the
        // spot summary above used the earlier read.
        Band band2 = ((ClockHost) this.activity.session.secondFeed).currentBand();
        PredictionContext predictionContext = ((ClockHost) this.activity.session.secondFeed).predictionContext();
        long l2 = ((ActivityBinding) this.activity.session.host).clockMillis();
        // The estimate and tracker.begin run under the tracker's own lock, so two targets started
        // at the same moment cannot interleave their begin calls.
        synchronized (likelihoodTracker) {
            QsoLikelihood qsoLikelihood = Operator.estimate(spotSummary, band2, predictionContext, l2);
            // When the estimate reports it is not available, a fixed fallback replaces it. The
            // fallback is marked available and carries the reason target-grid-unavailable, so the
            // tracker always starts from an estimate it can use.
            QsoLikelihood applied = !qsoLikelihood.available
                    ? new QsoLikelihood(true, 35, 35, 1, 35, 35, 35, "target-grid-unavailable")
                    : qsoLikelihood;
            likelihoodTracker.begin(target.call, target.mode, band2, applied, l2);
        }
    }

    /**
     * A QSO with target was just scheduled: the likelihood tracker starts following it with the
     * estimate from the target's grid (trackLikelihood, which has no other caller).
     */
    public void updateTargetGrid(CqMessage target) {
        // This call only delegates, so anything added to trackLikelihood also runs whenever a QSO
        // is scheduled.
        trackLikelihood(target);
    }

    /** Stamps the operator's last direct interaction (a tap on a station) on the host clock. */
    public void markInteraction() {
        // The stamp uses the host clock (clockMillis), not Clock.nowMillis. The field is volatile,
        // so readers on other threads see the latest tap.
        lastInteractionMillis = ((ActivityBinding) this.activity.session.host).clockMillis();
    }

    public boolean isCqRunning() {
        // Both branches return the TX worker's running flag, so mode 16 answers the same way as
        // every other mode.
        switch (this.mode) {
            default: {
                MainActivity mainActivity = this.activity;
                return mainActivity.txCoordinator.worker.running;
            }
            case 16: 
        }
        MainActivity mainActivity = this.activity;
        return mainActivity.txCoordinator.worker.running;
    }

    /**
     * Captures one receive window and wraps it in a DecodeJob. It updates the window indicator and
     * waterfall first. Capture only runs when CAT is validated; otherwise SpotClient.failState is
     * called and null is returned.
     */
    public DecodeJob captureRxWindow(ContextBridge context, long windowStart, long decisionLimit, SlotKind stage) throws InterruptedException {
        // All activity state is reached through the first feed's MainActivityBridge, as in
        // captureContext. The mode and device come from the context snapshot, not from the live
        // activity, so a mode change after the snapshot does not affect this window.
        RuntimeServiceHub firstFeed = (RuntimeServiceHub) this.activity.session.firstFeed;
        FtMode mode = (FtMode) context.radioMode;
        AudioDeviceInfo device = (AudioDeviceInfo) context.audioDevice;
        MainActivity activity = ((MainActivityBridge) firstFeed.target).activity;
        WindowCapture windowCapture = activity.views.windowIndicator;
        // The window indicator is advanced only when it exists and its state is not 3. In state 3
        // the labelled break skips both the state change and the redraw.
        markWindow: {
            if (windowCapture != null) {
                // Elapsed time since the window started is measured on the host clock and clamped
                // at zero, then moved onto the wall clock. For example, a host clock of 10,500
                // with windowStart 10,000 gives 500 ms. A wall clock of 1,000,500 then gives
                // startedAt 1,000,000, and a 15,000 ms slot sets endTime to 1,015,000.
                long elapsed = Math.max(0L, ((ActivityBinding) activity.session.host).clockMillis() - windowStart);
                long startedAt = Clock.wallClock.getAsLong() - elapsed;
                long period = mode.slotMs;
                synchronized (windowCapture) {
                    if (windowCapture.state == 3) {
                        break markWindow;
                    }
                    windowCapture.state = 2;
                    // The duration is at least 1 ms, so a mode with a zero slot length still
                    // yields an end time after the start.
                    windowCapture.endTime = startedAt + (windowCapture.duration = Math.max(1L, period));
                }
                // The redraw is requested after the indicator lock is released, so the view is not
                // invalidated while the lock is held.
                windowCapture.postInvalidateOnAnimation();
            }
        }
        WaterfallView waterfall = ((MainActivityBridge) firstFeed.target).activity.views.waterfall;
        if (waterfall != null) {
            // The waterfall is told the window start and mode so it can mark the matching slot. A
            // missing waterfall is simply skipped.
            waterfall.updateTxSlot(windowStart, mode);
        }
        ComponentHub captureHost = ((MainActivityBridge) firstFeed.target).activity.captureHost;
        // The receive capture is the activity's RigPoller; CAT is validated while the radio
        // session is in verified receive (the rule ReceiveLoop and setFrequency apply).
        RigPoller captureEngine = activity.rigPoller;
        long startedAt = Clock.nowMillis();
        // Capture only runs while the radio session reports the RX connection state. Any other
        // state falls through to the failState call at the end.
        if (activity.radioSession.getMode() == ConnectionState.RX) {
            AudioRecorder stream;
            // Opening the capture and starting the window share the engine's lock. When the stream
            // carries a failure, IllegalStateException is thrown before beginWindow, so no
            // endWindow is owed on that path.
            synchronized (captureEngine) {
                stream = captureEngine.openCapture(device);
                if (stream.failure != null) {
                    String message = "RX capture failed: " + stream.failure.getMessage();
                    throw new IllegalStateException(message);
                }
                captureEngine.beginWindow(windowStart);
            }
            long decision;
            AudioSample capture;
            long capturedAt;
            try {
                // The decision point is the shorter of the slot and the caller's limit, measured
                // from windowStart. With a 15,000 ms slot and a limit of 12,000, decision is
                // 12,000. If the host clock reads windowStart plus 9,000, the thread waits 3,000
                // ms on the RX gate. A missing gate, or a gate that returns false, raises
                // InterruptedException.
                decision = Math.min(mode.slotMs, decisionLimit);
                long remaining = windowStart + decision - ((ActivityBinding) activity.session.host).clockMillis();
                if (remaining > 0L) {
                    RxGate gate = captureEngine.rxGate;
                    if (gate == null || !gate.awaitMillis(remaining)) {
                        throw new InterruptedException("RX window interrupted");
                    }
                }
                // The window is read with both the decision length and the full slot length. The
                // returned sample carries copied, missing and padding counts along with rms, peak
                // and timing, which the log line below reports.
                capture = stream.readWindow(windowStart, decision, mode.slotMs);
                new DecoderOptions();
                capturedAt = Clock.nowMillis();
            } catch (Throwable e) {
                captureEngine.endWindow();
                throw e;
            }
            long elapsed = capturedAt - startedAt;
            captureEngine.endWindow();
            // The recovery check runs under the RecoveryWatch lock and sets its phase. No transmit
            // recorded (txCount 0 or txEndedAt negative) means RECOVERED with NOT_TRACKED. After a
            // transmit, the window fails if RX was not confirmed or capture was not restarted. It
            // succeeds only if it starts at or after resumeAt and copied some audio.
            RecoveryWatch tracker = (RecoveryWatch) captureHost.second;
            long windowEnd = windowStart + decisionLimit;
            PostTxRecovery recovery;
            synchronized (tracker) {
                if (tracker.txCount != 0L && tracker.txEndedAt >= 0L) {
                    if (tracker.confirmedAt < 0L) {
                        recovery = new PostTxRecovery("radio RX was not confirmed after transmit", false);
                    } else if (tracker.captureRestartedAt < 0L) {
                        recovery = new PostTxRecovery("USB receive capture was not restarted", false);
                    } else {
                        long cleanAt = tracker.resumeAt;
                        // A negative resumeAt means no clean point has been set yet, and the else
                        // branch reports it. Max clamps the gap: with resumeAt 20,300 and
                        // windowStart 20,000 the reason reads 300 ms, and a negative resumeAt
                        // reads 0 ms.
                        if (cleanAt >= 0L && windowStart >= cleanAt) {
                            if (windowEnd > windowStart && capture.copied > 0L) {
                                tracker.phase = RecoveryWatch.RECOVERED;
                                tracker.note = "";
                                recovery = new PostTxRecovery("post-TX radio and USB capture recovery confirmed", true);
                            } else {
                                // A window that began after the clean point but copied no samples
                                // marks the tracker degraded. The tracker's note becomes the
                                // failure reason.
                                tracker.degrade("post-TX capture produced no usable audio");
                                String reason = tracker.note;
                                recovery = new PostTxRecovery(reason, false);
                            }
                        } else {
                            tracker.phase = RecoveryWatch.WAITING_FOR_CLEAN_AUDIO;
                            String reason = "window began " + Math.max(0L, cleanAt - windowStart) + " ms before post-TX audio was clean";
                            recovery = new PostTxRecovery(reason, false);
                        }
                    }
                } else {
                    tracker.phase = RecoveryWatch.RECOVERED;
                    recovery = PostTxRecovery.NOT_TRACKED;
                }
            }
            // One timing line per captured window goes to the ClockHost log with its second
            // argument true. It records stage, decision length, elapsed capture time, sample
            // counts, signal levels, routing and the recovery verdict.
            MainActivityBridge bridge = (MainActivityBridge) firstFeed.target;
            StringBuilder builder = new StringBuilder("RX capture timing: mode=");
            builder.append(mode.label);
            builder.append(" stage=");
            builder.append(stage.name());
            builder.append(" window=");
            builder.append(DateFormatters.formatShort(windowStart));
            builder.append(" decision=");
            builder.append(decision);
            TextUtil.appendLong(builder, "ms elapsed=", elapsed, "ms samples=");
            String line = TextUtil.appendTail(builder.append(capture.samples.length).append(" copied=").append(capture.copied).append(" missing=")
                    .append(capture.missing).append(" intentionalPad=").append(capture.intentionalPad).append(" gapMissing=").append(capture.gapMissing)
                    .append(String.format(Locale.US, " rms=%.4f peak=%.4f", Double.valueOf(capture.rms),
                    Double.valueOf(capture.peak))).append(" ").append(capture.timing.describe()).append(" routed=").append(capture.routed)
                    .append(" recovery=").append(recovery.ok).append(" recoveryReason='"), recovery.message, "'");
            ((ClockHost) bridge.activity.session.secondFeed).log(line, true);
            ((MainActivityBridge) firstFeed.target).runOnUi(new OperatorTaskRunnable(firstFeed, stage, capture, 7));
            // The job starts with reservedSlot false and admittedAt 0. enqueueDecode recomputes
            // the reservation and stamps the admission time. Band and generation come from the
            // context snapshot, and the cycle id is read under the queue lock.
            PortSettings settings = (PortSettings) context.settings;
            DecoderOptions searchConfig = (DecoderOptions) context.searchConfig;
            DecodeJob decodeJob = new DecodeJob(mode, windowStart, capture, stage, false, settings, searchConfig);
            decodeJob.recovery = recovery;
            decodeJob.admittedAt = 0L;
            decodeJob.band = (Band) context.band;
            decodeJob.generation = context.generation;
            QsoQueueManager queue = activity.queue;
            synchronized (queue) {
                decodeJob.cycleId = queue.cycleCounter;
            }
            return decodeJob;
        }
        // When the session is not in RX, no capture is opened and null is returned after
        // failState, so callers must handle a null job.
        SpotClient.failState("Radio is not connected and CAT-validated.");
        return null;
    }

    public void scheduleRefresh() {
        // Mode 16 enqueues CloseResourceTask with kind 9 and every other mode uses kind 10. Both
        // go through the activity's UI poster.
        switch (this.mode) {
            default: {
                this.activity.uiPoster.enqueue(new CloseResourceTask(this.activity, 10));
                return;
            }
            case 16: 
        }
        this.activity.uiPoster.enqueue(new CloseResourceTask(this.activity, 9));
    }

    /**
     * Resumes a saved QSO with target. It records whether a cycle was open and the id of the
     * record's last step, resolves the calling direction, and then starts the QSO. The result
     * decides what follows: 3 reorders the record's steps, and anything else cancels the hunt. It
     * returns true only when startQso returned 1 and selectQso did not take over.
     */
    public boolean resumeQso(CqMessage target) {
        QsoSelector selector = this.activity.qsoSelector;
        boolean wasActive = selector.cycleController.isCycleOpen();
        FtMode mode = target.mode;
        String lastStepId;
        // A target with no mode has no queue record to look up, so the previous step id is empty.
        if (mode == null) {
            lastStepId = "";
        } else {
            QsoQueueManager queue = selector.contactStore;
            String call = target.call;
            synchronized (queue) {
                // The record is looked up with false as the last argument, and a null record or an
                // empty transmission list gives an empty id. The id is the last element of
                // transmissions as it stands before the resume.
                RadioQso record = queue.getOrCreateEntry(mode, queue.mode, call, false);
                if (record != null && !record.transmissions.isEmpty()) {
                    ArrayList steps = record.transmissions;
                    lastStepId = ((QsoSession2) steps.get(steps.size() - 1)).id;
                } else {
                    lastStepId = "";
                }
            }
        }
        FtMode selectedMode = target.mode;
        // A null direction means the saved exchange no longer matches the store. The operator is
        // told to reopen history, and nothing is started.
        CallDirection direction = selectedMode == null ? null : selector.contactStore.findRoleForTarget(target, selectedMode);
        if (direction == null) {
            selector.operatorSession.showNotice("That saved QSO changed before it could be resumed. Reopen QSO history for the current exchange.");
            return false;
        }
        TimeSlotMode timeSlotMode = TimeSlotMode.OPERATOR_SELECTION;
        int n2 = selector.startQso(target, direction, false, true, timeSlotMode);
        // When startQso returns 1 and the operator session accepts the selection (as selectQso
        // below does while Auto CQ runs), the result becomes 2. The method then returns false, and
        // the hunt is cancelled further down.
        if (n2 == 1 && selector.operatorSession.selectQso(target, direction, false, timeSlotMode)) {
            n2 = 2;
        }
        if (n2 == 3) {
            QsoQueueManager queue = selector.contactStore;
            String call = target.call;
            FtMode recordMode = target.mode;
            String stepId = target.transmissionText;
            long now = selector.operatorSession.getDecoderClock();
            synchronized (queue) {
                // The reorder runs only when a previous step id exists and differs from the
                // target's transmission text. It also needs the record's active transmission to
                // carry that text as its id.
                if (lastStepId != null && !lastStepId.isEmpty() && !lastStepId.equals(stepId)) {
                    RadioQso record = queue.getOrCreateEntry(recordMode, queue.mode, call, false);
                    if (record != null && record.activeTransmission() != null && stepId.equals(record.activeTransmission().id)) {
                        QsoSession2 previous = null;
                        // The loop keeps the last step whose id matches, so with duplicate ids the
                        // latest one is moved.
                        for (QsoSession2 step : record.transmissions) {
                            if (lastStepId.equals(step.id)) {
                                previous = step;
                            }
                        }
                        if (previous != null) {
                            QsoSession2 latest = record.activeTransmission();
                            OperatorProfile latestReport = record.activeTransmission().progress;
                            if (latestReport != null) {
                                latest.progress = latestReport;
                            }
                            // The active step's latest receive time never goes backwards. It is
                            // also marked SUSPENDED unless it already completed, which keeps a
                            // completed exchange completed.
                            latest.latestRxTime = Math.max(latest.latestRxTime, now);
                            if (latest.state != ProgressState2.COMPLETED) {
                                latest.state = ProgressState2.SUSPENDED;
                            }
                            // Removing and re-adding moves the previous step to the end of the
                            // transmissions list, and syncRemote then runs with the decoder clock
                            // time.
                            record.transmissions.remove(previous);
                            record.transmissions.add(previous);
                            queue.syncRemote(now);
                        }
                    }
                }
            }
            // The cycle is reset only if one was open before the resume and is still open. The
            // last step id must also be unchanged afterwards, meaning the resume did not put a new
            // step at the head of the record.
            if (wasActive && selector.cycleController.isCycleOpen() && lastStepId.equals(lastStepId(selector.contactStore, target.call, target.mode))) {
                selector.cycleController.resetCycle();
            }
        }
        // Any outcome other than 3 stops the operator's hunt and refreshes the candidate list
        // through the services hub.
        if (n2 != 3) {
            selector.operatorSession.cancelHunt();
            ((RuntimeServiceHub) this.activity.services.hub).refreshCandidates();
        }
        return n2 == 1;
    }

    /** The id of the last transmission the queue holds for call in mode; "" when there is none. */
    public static String lastStepId(QsoQueueManager queue, String call, FtMode mode) {
        synchronized (queue) {
            // A null mode skips the lookup. The id is taken from activeTransmission, which is not
            // necessarily the last list element that resumeQso reads.
            RadioQso record = mode == null ? null : queue.getOrCreateEntry(mode, queue.mode, call, false);
            QsoSession2 latest = record == null ? null : record.activeTransmission();
            return latest == null ? "" : latest.id;
        }
    }

    public FtMode currentMode() {
        return ((ActivityBinding) this.activity.session.host).currentMode();
    }

    // The screen's actions belong to the ClockHost (ActionRunnable2 runs them there); the
    // RuntimeServiceHub in firstFeed has none.
    public void onPrimaryAction() {
        ((ClockHost) this.activity.session.secondFeed).onPrimaryAction();
    }

    public void onSecondaryAction() {
        ((ClockHost) this.activity.session.secondFeed).onSecondaryAction();
    }

    /**
     * The index is passed through unchanged to an ActivityIndexTask posted on the host binding.
     */
    public void scheduleTask(int index) {
        MainActivity mainActivity = this.activity;
        ((ActivityBinding) mainActivity.session.host).post(new ActivityIndexTask(mainActivity, index, 1));
    }

    /**
     * Updates the TX status view from state and then refreshes both the ClockHost status and the
     * main panel, whichever branch ran.
     */
    public void updateTxIndicator(TxIndicatorState state) {
        MainActivity activity = this.activity;
        ActivitySession session = activity.session;
        TxStatusView txStatus = activity.views.txStatus;
        ValueTriple timeline = txStatus.timeline;
        MeterReadings reception = state.reception;
        boolean active = state.active;
        boolean transmitting = false;
        // When inactive, the timeline queue and its two markers are cleared and transmitting is
        // reset, so the next activation starts from an empty timeline.
        if (!active) {
            txStatus.transmitting = false;
            ((ArrayDeque) timeline.first).clear();
            timeline.second = null;
            timeline.third = null;
            txStatus.refresh();
        } else {
            long now = Clock.nowMillis();
            // Transmitting needs the state flag and a reception that does not report
            // Boolean.FALSE. A null reception or a null flag counts as transmitting. For example,
            // state.transmitting true with reception.transmitting FALSE gives an idle timeline.
            if (state.transmitting && (reception == null || !Boolean.FALSE.equals(reception.transmitting))) {
                transmitting = true;
            }
            txStatus.transmitting = transmitting;
            if (!transmitting) {
                timeline.beginIdle(now);
            } else if (state.phase == 3 && reception != null) {
                timeline.beginReception(now, reception);
            } else {
                timeline.second = null;
                timeline.third = null;
                timeline.beginTransmit(now);
            }
            txStatus.refresh();
        }
        ((ClockHost) ((MainPanelController) session.owner).host.activity.session.secondFeed).refreshStatus();
        ((MainPanelController) session.owner).refresh();
    }

    /**
     * Admits a captured window to the Decoder. It settles whether the window is the reserved
     * response slot, fills in a missing band or generation, and queues a PrioritizedTask under the
     * decoder lock. A shut-down decoder or continuous CW receive cancels the job, and a full queue
     * either evicts lower-priority work or rejects the job.
     */
    public void enqueueDecode(DecodeJob decodeJob) {
        DecodeJob job = decodeJob;
        RuntimeServiceHub firstFeed = (RuntimeServiceHub) this.activity.session.firstFeed;
        RadioCommandState radioCommandState = ((MainActivityBridge) firstFeed.target).activity.reservation;
        FtMode radioMode = decodeJob.mode;
        long windowStart = decodeJob.windowStart;
        boolean reserved;
        synchronized (radioCommandState) {
            FtMode reservedMode = (FtMode) radioCommandState.value;
            reserved = false;
            if (reservedMode != null && radioMode == reservedMode) {
                long reservedAt = radioCommandState.timestamp;
                // The window counts as reserved when the reservation names the same mode and the
                // window starts within 5 ms of the reservation time plus one slot. With reservedAt
                // 30,000 and a 15,000 ms slot, a windowStart of 45,003 is reserved (3 ms off) and
                // 45,006 is not. A negative reservation time never matches.
                if (reservedAt >= 0L && Math.abs(windowStart - (reservedAt + radioMode.slotMs)) <= 5L) {
                    reserved = true;
                }
            }
        }
        // The decode admission layout: settings is the window trace, session the decode dispatcher,
        // cache this host (as ActionConsumer3 kind 20 reads it).
        ExchangeBuilder admission = ((MainActivityBridge) firstFeed.target).activity.exchangeBuilder;
        if (decodeJob.reservedSlot != reserved) {
            // The reserved flag is passed to the DecodeJob constructor, so a job with the wrong
            // flag is rebuilt. All later fields are copied across so recovery, timing, band,
            // generation and cycle id are kept.
            job = new DecodeJob(decodeJob.mode, decodeJob.windowStart, decodeJob.samples, decodeJob.stage, reserved, decodeJob.settings, decodeJob.searchConfig);
            job.recovery = decodeJob.recovery;
            job.admittedAt = decodeJob.admittedAt;
            job.band = decodeJob.band;
            job.generation = decodeJob.generation;
            job.cycleId = decodeJob.cycleId;
        }
        // The band and generation defaults are read through admission.cache, which is cast to
        // ReceiveHostAdapter. A negative generation means none was captured, and it is replaced
        // under the queue lock.
        if (job.band == null) {
            job.band = ((ClockHost) ((ReceiveHostAdapter) admission.cache).activity.session.secondFeed).currentBand();
        }
        if (job.generation < 0L) {
            QsoQueueManager queue = ((ReceiveHostAdapter) admission.cache).activity.queue;
            long generation;
            synchronized (queue) {
                generation = queue.generation;
            }
            job.generation = generation;
        }
        DecodePipeline dispatcher = (DecodePipeline) admission.session;
        ActionConsumer3 relay = new ActionConsumer3(20, admission);
        Decoder decoder = (Decoder) dispatcher.decoder;
        // The capture summary and a queued note go into the decode trace before the lock is taken.
        // admittedAt is stamped afterwards, and a sequence number from the decoder's counter is
        // attached to the task.
        decoder.trace.recordCaptureSummary(job);
        decoder.trace.setWindowNote(job.mode, job.windowStart, job.stage, "queued");
        job.admittedAt = Clock.nowMillis();
        PrioritizedTask task = new PrioritizedTask(job, decoder.sequence.getAndIncrement(), relay);
        Object lock = decoder.lock;
        synchronized (lock) {
            if (!decoder.executor.isShutdown()) {
                if (decoder.continuousCwActive) {
                    decoder.trace.setWindowNote(job.mode, job.windowStart, job.stage, "canceled: continuous CW receive owns decode");
                    return;
                }
                // Queued tasks that the filter matches against the new task are removed before the
                // size check. Those removals do not count as drops.
                decoder.executor.getQueue().removeIf(new QueueFilterPredicate(decoder, task));
                // At most four windows wait; a new one either replaces lower priority work or is rejected.
                if (decoder.executor.getQueue().size() >= 4) {
                    PrioritizedTask lowest = decoder.lowestPriorityQueued();
                    // A full queue compares stage priority values. When the new job's value is
                    // smaller than the lowest queued one's, or nothing qualifies, the new job is
                    // rejected and counted, and the listener gets kind 1. An equal or larger value
                    // evicts the queued task instead, which is counted with listener kind 2.
                    if (lowest == null || Decoder.priorityOf(job.stage) < Decoder.priorityOf(lowest.task.stage)) {
                        decoder.droppedTotal.incrementAndGet();
                        decoder.droppedRecent.incrementAndGet();
                        decoder.rejected.incrementAndGet();
                        decoder.lastDropAt.set(job.admittedAt);
                        decoder.trace.setWindowNote(job.mode, job.windowStart, job.stage, "rejected: queue full");
                        decoder.listener.onDropped(job, 1);
                        return;
                    }
                    // Eviction counters and the listener run only if the remove succeeded. The new
                    // task is submitted in either case.
                    if (decoder.executor.getQueue().remove(lowest)) {
                        decoder.droppedTotal.incrementAndGet();
                        decoder.droppedRecent.incrementAndGet();
                        decoder.evicted.incrementAndGet();
                        decoder.lastDropAt.set(job.admittedAt);
                        DecodeTrace trace = decoder.trace;
                        DecodeJob evictedJob = lowest.task;
                        trace.setWindowNote(evictedJob.mode, evictedJob.windowStart, evictedJob.stage, "evicted: higher priority work");
                        decoder.listener.onDropped(lowest.task, 2);
                    }
                }
                try {
                    decoder.executor.execute(task);
                }
                catch (RejectedExecutionException rejectedExecutionException) {
                    if (!decoder.executor.isShutdown()) {
                        throw rejectedExecutionException;
                    }
                    decoder.trace.setWindowNote(job.mode, job.windowStart, job.stage, "canceled: decoder stopped during admission");
                }
                return;
            }
            decoder.trace.setWindowNote(job.mode, job.windowStart, job.stage, "canceled: decoder stopped");
        }
    }

    /**
     * Decodes one admitted window and publishes it. The status is posted, a CalibrationRequest is
     * built from the QSO context, and the decoder runs. Under the decode context's lock the result
     * is applied to the workflow only if the job still matches the current context. A posted task
     * then finishes the work, and log lines cover each decode, the timing, DT health and optional
     * PSK Reporter upload.
     */
    public void decodeWindow(DecodeJob job, long queueDelay) {
        RadioDecodeEngine engine = (RadioDecodeEngine) this.activity.sessionHolder.decodeEngine;
        long startedAt = Clock.nowMillis();
        FtMode mode = job.mode;
        AudioSample samples = job.samples;
        long windowStart = job.windowStart;
        SlotKind stage = job.stage;
        String status = TextUtil.appendTail(new StringBuilder("RX: ").append(stage.name().toLowerCase(Locale.US)).append(" decoding "),
                mode.label, " window");
        ActivityBinding binding = (ActivityBinding) engine.host.activity.session.host;
        binding.post(new DeferredAction3(binding, status, 1));
        String myCall = engine.station.callsign();
        ApDecodeMode apMode = ((ActivityBinding) engine.host.activity.session.host).apMode();
        DecodePipeline pipeline = engine.pipeline;
        long responseOffset = engine.responseOffset;
        // A running CQ answers its callers at any level (at Manual, one caller).
        boolean autoSequence = engine.txPolicy.isAutoSequence() || engine.host.activity.txCoordinator.worker.running;
        double dtThreshold = ((ActivityBinding) engine.host.activity.session.host).dtWarningSeconds();
        long clock = ((ActivityBinding) engine.host.activity.session.host).clockMillis();
        boolean replyBlocked = ((ClockHost) engine.host.activity.session.secondFeed).isReplyBlocked();
        // aligned is 1 when the job is the reserved slot or the policy allows unreserved windows.
        // Only then can a CQ reply be sent automatically.
        int aligned = !job.reservedSlot && !engine.txPolicy.allowsUnreserved() ? 0 : 1;
        // Queue delays below -1 are clamped to -1, the value used here for an unknown time.
        long decodeDelay = Math.max(-1L, queueDelay);
        ComponentHub hub = (ComponentHub) pipeline.hub;
        String call;
        // A missing own callsign is remembered in the hash cache as the empty string, and so is
        // the active call the recorder reports.
        if (myCall == null) {
            call = "";
        } else {
            call = myCall;
        }
        ((HashCache) hub.first).remember(call);
        ((HashCache) hub.first).remember(((QsoRecorder) hub.fourth).activeCall());
        String activeCall;
        if (((QsoRecorder) hub.fourth).hasActiveQso()) {
            activeCall = ((QsoRecorder) hub.fourth).activeCall();
        } else {
            activeCall = "";
        }
        QsoQueueManager queue = (QsoQueueManager) hub.third;
        int step = ((QsoRecorder) hub.fourth).currentStep();
        // The decoder is told where the QSO partner was last heard (its audio offset in the
        // queue's summary, 0 when unknown) and where we transmit (the operator's TX offset).
        int txOffset = this.activity.txOffsetControl.txOffsetHz();
        int rxOffset;
        QsoContext qsoContext;
        synchronized (queue) {
            // The partner's audio offset comes from its spot summary for the job's mode and band.
            // With no active call, or no summary, rxOffset stays 0. The summary and history count
            // are read under the queue lock.
            SpotSummary partner = activeCall.isEmpty() ? null : queue.getSpotSummary(job.mode, job.band, activeCall);
            rxOffset = partner == null ? 0 : partner.frequency;
            qsoContext = QsoContext.of(activeCall, step, rxOffset, txOffset, queue.historyCount(activeCall));
        }
        QsoRecorder recorder = (QsoRecorder) hub.fourth;
        ArrayList decisionLines;
        synchronized (recorder) {
            decisionLines = recorder.exchange.decisionLines();
        }
        // With AP decoding off, the decision log and AP callsign are sent empty, so the decoder
        // gets no a-priori information.
        String decisionLog = apMode == ApDecodeMode.OFF ? "" : String.join("\n", decisionLines);
        String hashes = ((HashCache) hub.first).snapshot();
        String apCall = apMode == ApDecodeMode.OFF ? "" : call;
        CalibrationRequest request = new CalibrationRequest(job, responseOffset, hashes, decisionLog, apCall, qsoContext.call,
                qsoContext.step, qsoContext.rxOffsetHz, qsoContext.txOffsetHz, qsoContext.historyCount);
        ValueTriple pending = new ValueTriple(request, activeCall, qsoContext);
        Decoder decoder = (Decoder) pipeline.decoder;
        ClientContext result;
        try {
            // A decode failure adds a note to the trace with the failing job's mode, window and
            // stage, then rethrows. The window is therefore never applied or published.
            result = decoder.decode(request);
            decoder.trace.recordResult(request, result);
        } catch (RuntimeException | LinkageError e) {
            DecodeJob failed = request.rig;
            decoder.trace.setWindowNote(failed.mode, failed.windowStart, failed.stage, TextUtil.describeFailure("decode failed: ", e));
            throw e;
        }
        long decodedAt;
        // Clock failures here and below become -1, so a timing problem cannot stop an already
        // decoded window from being applied.
        try {
            decodedAt = Clock.nowMillis();
        } catch (RuntimeException | LinkageError e) {
            decodedAt = -1L;
        }
        SpotWindow spots = result.results;
        Band jobBand = job.band;
        SpotWindow tagged;
        // When the job's band differs from the band on the result, the spots are re-tagged with
        // the job's band, which the capture snapshot recorded.
        if (jobBand != null && jobBand != spots.band) {
            tagged = new SpotWindow(spots.mode, spots.windowStart, spots.label, spots.decodes, jobBand);
        } else {
            tagged = spots;
        }
        FtMode decodedMode;
        RxDecodeOutcome outcome;
        synchronized ((DecodeContext) pipeline.context) {
            // If the operating context changed during the decode, the result is kept only as a
            // discarded outcome and the workflow is not touched.
            if (!((DecodeContext) pipeline.context).isCurrent(job)) {
                ((Decoder) pipeline.decoder).trace.recordNote(job, "discarded: operating context changed during decode");
                outcome = new RxDecodeOutcome(pending, result);
                decodedMode = mode;
            } else {
                long appliedAt;
                try {
                    appliedAt = Clock.nowMillis();
                } catch (RuntimeException | LinkageError e) {
                    appliedAt = -1L;
                }
                long parseDelay;
                // The parse delay is measured only when both times are known and the clock did not
                // go back. For example, decodedAt 1,000 and appliedAt 1,004 give 4 ms, while an
                // unknown decodedAt gives -1.
                if (decodedAt >= 0L && appliedAt >= decodedAt) {
                    parseDelay = appliedAt - decodedAt;
                } else {
                    parseDelay = -1L;
                }
                SpotWindow timed = tagged.withTiming(SpotTracker.timingFor(job, result, decodeDelay, parseDelay));
                PostTxRecovery recovery = ((DecodeContext) pipeline.context).recoveryFor(job);
                // The timed window is published to the activity's spot tracker, as its snapshot
                // records a window: the DT timing model samples it, expired windows are pruned and
                // it becomes the newest retained window (the decode history reads it there).
                SpotTracker tracker = this.activity.spotTracker;
                if (tracker != null) {
                    synchronized (tracker) {
                        tracker.timingModel.record(timed);
                        tracker.pruneOlderThan(clock);
                        synchronized (tracker.records) {
                            tracker.records.append(timed);
                        }
                        tracker.version++;
                    }
                }
                // The pipeline's settings link is the settings hub (its only use is the stored AP policy).
                ApDecodeMode configured = ((RuntimeServiceHub) pipeline.settingsLink).loadDecodePolicy();
                // The AP policy is AUTOMATIC only when both the host's AP mode and the stored
                // policy are AUTOMATIC. Every other combination, OFF included, becomes SHOW_ONLY
                // before filtering.
                ApDecodeMode effective = apMode != ApDecodeMode.AUTOMATIC || configured != ApDecodeMode.AUTOMATIC
                        ? ApDecodeMode.SHOW_ONLY : ApDecodeMode.AUTOMATIC;
                SpotWindow filtered = DecodePipeline.filterForAp(timed, effective, ApScope.forJob(job).scope);
                ComponentHub applied = ((DecodeContext) pipeline.context).applyDecodes(timed, filtered, job.stage, myCall, autoSequence, dtThreshold, clock);
                SlotKind jobStage = job.stage;
                WorkflowUpdate update = (WorkflowUpdate) applied.second;
                StationTally tally = (StationTally) update.tally;
                boolean unblocked = ((String) update.blockReason).isEmpty();
                boolean autoReply;
                // An automatic reply needs no block reason, auto-sequencing, at least one CQ reply
                // in the tally, CQ eligibility, no reply block and an aligned slot. For example, a
                // reserved window with 2 CQ replies and an empty block reason replies, and the
                // same window with replyBlocked does not.
                if (unblocked && autoSequence) {
                    if (tally.cqReplies > 0 && update.cqEligible && !replyBlocked && aligned != 0) {
                        autoReply = true;
                    } else {
                        autoReply = false;
                    }
                } else {
                    autoReply = false;
                }
                boolean advanced = update.advanced;
                int active;
                // A window counts as active when the workflow advanced, or when it found a new CQ,
                // a reply, an automatic reply or a block. respond is false only for an EARLY stage
                // with nothing active, so a quiet early window does not drive a response.
                if (!advanced) {
                    if (tally.newCq <= 0 && tally.replies <= 0 && !autoReply && unblocked) {
                        active = 0;
                    } else {
                        active = 1;
                    }
                } else {
                    active = 1;
                }
                boolean respond = jobStage != SlotKind.EARLY || active != 0;
                StatusFlags flags = new StatusFlags(advanced, respond, autoReply);
                long workflowAt;
                try {
                    workflowAt = Clock.nowMillis();
                } catch (RuntimeException | LinkageError e) {
                    workflowAt = -1L;
                }
                LogEntry2 opportunity = (LogEntry2) ((WorkflowUpdate) applied.second).opportunity;
                ReceiveDecisionTiming report;
                // A decision-timing report exists only when the workflow found an opportunity. Its
                // elapsed time runs from applying the decode to the end of the workflow, and its
                // two -1 fields are left unknown.
                if (opportunity == null) {
                    report = null;
                } else {
                    report = new ReceiveDecisionTiming(opportunity, job.windowStart, job.stage,
                            ReceiveDecisionTiming.elapsedMs(appliedAt, workflowAt), -1L, -1L, CompletionStage.DOMAIN_COMPLETE);
                }
                ((Decoder) pipeline.decoder).trace.recordNote(job, "applied to receive workflow");
                SpotWindow workflowSpots = (SpotWindow) applied.fourth;
                decodedMode = mode;
                outcome = new RxDecodeOutcome(pending, result, timed, filtered, workflowSpots, recovery, applied, flags, effective, report);
            }
        }
        // An outcome with status 2 returns here, before any posting, delivery or logging.
        if (outcome.status == 2) {
            return;
        }
        ValueTriple pendingRecord = outcome.pending;
        ClientContext decodeResult = outcome.result;
        SpotWindow decoded = outcome.spots;
        ComponentHub applied = outcome.applied;
        WorkflowUpdate update = (WorkflowUpdate) applied.second;
        StatusFlags flags = outcome.flags;
        StationTally tally = (StationTally) update.tally;
        QsoRecorder qsoState = engine.qsoState;
        String decisionText;
        synchronized (qsoState) {
            decisionText = qsoState.exchange.decisionText;
        }
        long offset = engine.responseOffset;
        // The next PTT time comes from the window start, the engine's response offset and the
        // mode. responseMargin below is that time minus the host clock. For example, nextPtt
        // 60,000 at host time 59,200 leaves 800 ms.
        long nextPtt = CallUtil.nextTransmitAt(windowStart, offset, decodedMode);
        long generation = job.generation;
        // A job without a captured generation falls back to the queue's current generation, read
        // under the queue lock.
        if (generation < 0L) {
            QsoQueueManager store = engine.host.activity.queue;
            synchronized (store) {
                generation = store.generation;
            }
        }
        long finishedAt = Clock.nowMillis();
        long hostClock = ((ActivityBinding) engine.host.activity.session.host).clockMillis();
        ReceiveDecisionTiming report = outcome.report;
        ReceiveHostAdapter engineHost = engine.host;
        long totalElapsed = finishedAt - startedAt;
        MatchFunction timingMatch = new MatchFunction(3, engineHost);
        AtomicLong rejected = engine.rejectedTimings;
        CounterAction counter = new CounterAction(19, rejected);
        ReportDelivery delivery = new ReportDelivery(report, engineHost, timingMatch, counter);
        // If building or posting the publish task throws, the timing report is delivered before
        // the exception is rethrown. Otherwise it is delivered right after posting.
        try {
            WindowPublishTask task = new WindowPublishTask(engine, generation, update, delivery, decodedMode, stage, windowStart,
                    nextPtt, myCall, job, decoded, outcome, applied, flags, tally);
            ((ActivityBinding) engine.host.activity.session.host).post(task);
        } catch (Throwable e) {
            delivery.deliver(delivery.report);
            throw e;
        }
        delivery.deliver(report);
        engine.host.log("RX decision timing delivery: rejected=" + engine.rejectedTimings.get()
                + " queued-only; canceled tasks/process loss may leave evidence unconfirmed");
        RadioDecodeEngine.runInBackground(new TallyTask(engine, tally, stage, 7));
        DecodeTrace trace = engine.decoder.trace;
        long responseMargin = nextPtt - hostClock;
        trace.recordNote(job, RadioUtil.appendLong(new StringBuilder("applied; response margin="), responseMargin, "ms"));
        engine.publishWindow(decodedMode, stage, windowStart, pendingRecord, decodeResult);
        // A final-stage window whose post-transmit recovery failed is logged with the recovery
        // message as excluded from absence decisions.
        if (stage == SlotKind.FINAL && !outcome.recovery.ok) {
            engine.host.log("RX window excluded from absence decisions: mode=" + decodedMode.label + " window=" + DateFormatters.formatShort(windowStart)
                    + " reason='" + outcome.recovery.message + "'");
        }
        double dtWarning = ((ActivityBinding) engine.host.activity.session.host).dtWarningSeconds();
        SpotWindow apSpots = outcome.apSpots;
        SpotWindow workflowSpots = outcome.workflowSpots;
        String windowLabel = DateFormatters.formatShort(windowStart);
        Iterator iterator = decoded.decodes.iterator();
        while (iterator.hasNext()) {
            Candidate candidate = (Candidate) iterator.next();
            boolean eligible;
            // A decode is workflow-eligible only when it also appears in the AP-filtered spots. An
            // eligible decode addressed to our call gets its caller disposition from the tally,
            // keyed by the normalised sender call. When it is missing from the workflow spots, the
            // disposition is excluded:observation-history.
            if (apSpots != null) {
                Stream stream = apSpots.decodes.stream();
                if (stream.anyMatch(new MatchFunction(4, candidate))) {
                    eligible = true;
                } else {
                    eligible = false;
                }
            } else {
                eligible = false;
            }
            String disposition;
            if (eligible && candidate.from != null && CallUtil.sameCall(myCall, candidate.to)) {
                if (workflowSpots != null && workflowSpots.decodes.contains(candidate)) {
                    String from = candidate.from;
                    disposition = (String) tally.dispositions.getOrDefault(QsoQueueManager.normalizeCall(from), "");
                } else {
                    disposition = "excluded:observation-history";
                }
            } else {
                disposition = "";
            }
            // An eligible decode addressed to us with no disposition in the tally is labelled
            // excluded:context-change, so every such log line carries a disposition.
            if (eligible && candidate.from != null && CallUtil.sameCall(myCall, candidate.to) && disposition.isEmpty()) {
                disposition = "excluded:context-change";
            }
            StringBuilder line = new StringBuilder("Decoded message: window=").append(windowLabel).append(" type=");
            double dt = candidate.dt;
            MessageType type = MessageType.classify(candidate);
            line.append(type.name()).append(" from=");
            String from = candidate.from;
            if (from == null) {
                from = "-";
            }
            line.append(from).append(" to=");
            String to = candidate.to;
            if (to == null) {
                to = "-";
            }
            line.append(to).append(" snr=");
            line.append(SignalFormat.formatSnr(candidate.snr)).append(" dt=");
            Locale locale = Locale.US;
            // dtWarning is true when the absolute DT reaches the host threshold. For example, with
            // a 0.5 s threshold, DT -0.50 is flagged and 0.49 is not.
            line.append(String.format(locale, "%+.2fs", dt)).append(" dtWarning=")
                    .append(Math.abs(dt) >= dtWarning).append(" method=").append(candidate.method.name()).append(" confidence=");
            line.append(String.format(locale, "%.3f", Double.valueOf(candidate.confidence)))
                    .append(" suspect=").append(candidate.isSuspect()).append(" workflowEligible=").append(eligible)
                    .append(disposition.isEmpty() ? "" : " callerDisposition=".concat(disposition)).append(" report=");
            String spotReport = candidate.report;
            if (spotReport == null) {
                spotReport = "-";
            }
            engine.host.log(line.append(spotReport).append(" text='").append(candidate.text).append("'").toString());
        }
        if (!decisionText.isEmpty()) {
            engine.host.log("QSO decision:\n".concat(decisionText));
        }
        // The next audio start is one slot after windowStart plus the mode's slot gap, and its
        // margin is taken against the host clock read after decoding.
        long windowEnd = windowStart + decodedMode.slotMs;
        long nextAudioStart = decodedMode.slotGapMillis() + windowEnd;
        StringBuilder timing = new StringBuilder("RX decode timing: mode=");
        timing.append(decodedMode.label);
        timing.append(" stage=");
        timing.append(stage.name());
        timing.append(" window=");
        timing.append(DateFormatters.formatShort(windowStart));
        timing.append(" queue=");
        timing.append(queueDelay);
        timing.append("ms native=");
        timing.append(decodeResult.nativeMillis);
        timing.append("ms parse=");
        timing.append(decodeResult.parseMillis);
        timing.append("ms total=");
        timing.append(totalElapsed);
        timing.append("ms nextAudioStartMargin=");
        timing.append(nextAudioStart - hostClock);
        TextUtil.appendLong(timing, "ms nextPttMarginAtDecodeComplete=", responseMargin, "ms spots=");
        engine.host.log(timing.append(decoded.decodes.size()).append(" summary=").append(decoded.summary()).toString());
        StringBuilder health = new StringBuilder("Decode DT health: mode=").append(decodedMode.label).append(" ");
        DtHealth dtHealth = (DtHealth) applied.first;
        StringBuilder healthLine = health.append(String.format(Locale.US,
                "count=%d median=%+.3fs p90Abs=%.3fs warnings=%d threshold=%.3fs clockAction=none",
                dtHealth.count, dtHealth.median, dtHealth.p90Abs, dtHealth.warnings, dtHealth.threshold)).append(" ")
                .append(engine.queueStatus(decodedMode)).append(" clockSource=")
                .append(((ActivityBinding) engine.host.activity.session.host).clockSourceName()).append(" hashes=");
        HashCache hashCache = engine.hashCache;
        int hashCount;
        synchronized (hashCache) {
            hashCount = hashCache.entries.size();
        }
        engine.host.log(healthLine.append(hashCount).append(" apPolicy=").append(outcome.apMode.name()).toString());
        // Spots are offered to PSK Reporter only for stages other than EARLY, so early partial
        // decodes are never uploaded. The upload also needs the stored upload preference and a
        // reporter that is not suspended.
        if (stage != SlotKind.EARLY) {
            RuntimeServiceHub feed = (RuntimeServiceHub) engine.host.activity.session.firstFeed;
            MainActivity main = ((MainActivityBridge) feed.target).activity;
            PskReporterClient reporter = main.pskReporter;
            boolean upload = ((SharedPreferences) main.settingsStore.target).getBoolean("psk_reporter_upload", false);
            String locator = new SettingsStore(main.preferences, -1, false).getGrid();
            long frequency = ((ActivityBinding) main.session.host).bridge.dialFrequencyHz();
            if (!reporter.suspended && upload && !decoded.decodes.isEmpty()) {
                FtMode spotMode = decoded.mode;
                // At most 2,048 decodes go to one upload. They are copied into an unmodifiable
                // list, so the upload task does not hold the window's own list.
                int count = Math.min(2048, decoded.decodes.size());
                Collection slice = decoded.decodes.subList(0, count);
                ArrayList copy = new ArrayList<>(slice.size());
                Iterator sliceIterator = slice.iterator();
                while (sliceIterator.hasNext()) {
                    TextUtil.addNext(sliceIterator, copy);
                }
                List batch = Collections.unmodifiableList(copy);
                try {
                    ThreadPoolExecutor executor = reporter.uploadExecutor;
                    executor.execute(new PskUploadTask(reporter, myCall, locator, frequency, spotMode, batch));
                } catch (RuntimeException | LinkageError e) {
                    reporter.log("PSK Reporter upload unavailable: " + e.getClass().getSimpleName()
                            + " action=retain-admitted-windows dropped-spots=" + count);
                }
            }
        }
        String.format(Locale.US,
                "RX capture: samples=%d copied=%d missing=%d intentionalPad=%d gapMissing=%d rms=%.4f peak=%.4f %s routed=%s",
                samples.sampleCount, samples.copied, samples.missing, samples.intentionalPad, samples.gapMissing,
                samples.rms, samples.peak, samples.timing.describe(), samples.routed);
        decoded.summary();
        StringBuilder stationUpdate = new StringBuilder("Station update: +");
        stationUpdate.append(tally.newCq).append(" CQ / ").append(tally.refreshed).append(" refreshed / ").append(tally.replies)
                .append(" replies / ").append(tally.cqCandidates).append(" CQ candidates / ").append(tally.cqReplies)
                .append(" CQ replies / ").append(tally.stations).append(" stations");
        // The outcome's first flag is the workflow advance (StatusFlags(advanced, respond, autoReply)).
        if (flags.transmitting) {
            "\nQSO advanced: ".concat(engine.qsoState.summary());
        }
    }

    /**
     * Builds a sweep request for the current band, mode and dial frequency. The regulatory data
     * depends on the operating jurisdiction setting and on the wall clock.
     */
    public SweepRequest buildSweepPlan() {
        Band band = ((ActivityBinding) this.activity.session.host).currentBand();
        FtMode radioMode = ((ActivityBinding) this.activity.session.host).currentMode();
        String region = new SettingsStore(this.activity.preferences, -1, false).getOperatingJurisdiction();
        long now = Clock.wallClock.getAsLong();
        // The jurisdiction is trimmed and upper-cased, so " us-ny " becomes "US-NY" and selects
        // country 1. "CA" or a "CA-" prefix selects 2. Anything else, an empty or missing setting
        // included, gets a PrefixInfo with status 0 and an explanatory message.
        String code = region == null ? "" : region.trim().toUpperCase(Locale.US);
        PrefixInfo prefixInfo;
        regulatory: {
            int country;
            if (!code.equals("US") && !code.startsWith("US-")) {
                if (!code.equals("CA") && !code.startsWith("CA-")) {
                    prefixInfo = new PrefixInfo(0, 0, code, "",
                            "Sweep regulatory data is currently available only for U.S. and Canadian operation.");
                    break regulatory;
                }
                country = 2;
            } else {
                country = 1;
            }
            // The embedded allocation catalog is only trusted inside this fixed time range.
            if (now >= 1788480000000L && now < 1820016000000L) {
                prefixInfo = new PrefixInfo(2, country, code, RadioUtil.regulationRevision(country), "");
            } else {
                prefixInfo = new PrefixInfo(0, 0, code, "", "The embedded sweep allocation catalog requires review before use.");
            }
        }
        // The dial frequency is cast to long, so any fraction of a hertz is dropped.
        return new SweepRequest(prefixInfo, band, radioMode, (long) dialFrequency());
    }

    public void pauseRefresh() {
        // Both branches post ConnectionStateTask with 0. requireNonNull throws
        // NullPointerException before posting when the activity has no power/SWR monitor.
        switch (this.mode) {
            default: {
                UiPoster uiPoster = this.activity.uiPoster;
                PowerSwrMonitor powerSwrMonitor = this.activity.powerSwrMonitor;
                Objects.requireNonNull(powerSwrMonitor);
                uiPoster.post(new ConnectionStateTask(powerSwrMonitor, 0));
                return;
            }
            case 16: 
        }
        UiPoster uiPoster = this.activity.uiPoster;
        PowerSwrMonitor powerSwrMonitor = this.activity.powerSwrMonitor;
        Objects.requireNonNull(powerSwrMonitor);
        uiPoster.post(new ConnectionStateTask(powerSwrMonitor, 0));
    }

    public void resumeRefresh() {
        // Both branches post ConnectionStateTask with 1, the counterpart of the 0 that
        // pauseRefresh posts, with the same null check on the monitor.
        switch (this.mode) {
            default: {
                UiPoster uiPoster = this.activity.uiPoster;
                PowerSwrMonitor powerSwrMonitor = this.activity.powerSwrMonitor;
                Objects.requireNonNull(powerSwrMonitor);
                uiPoster.post(new ConnectionStateTask(powerSwrMonitor, 1));
                return;
            }
            case 16: 
        }
        UiPoster uiPoster = this.activity.uiPoster;
        PowerSwrMonitor powerSwrMonitor = this.activity.powerSwrMonitor;
        Objects.requireNonNull(powerSwrMonitor);
        uiPoster.post(new ConnectionStateTask(powerSwrMonitor, 1));
    }

    /**
     * Applies a configuration change to the existing views without restarting the runtime. The
     * session's reflowing flag stops nested calls, and the finally block clears it even when a
     * layout step throws. Nothing happens when the activity has no radio session.
     */
    public void reflowActivity() {
        RadioSession radioSession = this.activity.radioSession;
        if (radioSession != null) {
            MainActivityBridge owner = ((ActivityBinding) this.activity.controllers.ui).bridge;
            if (!radioSession.reflowing) {
                radioSession.reflowing = true;
                try {
                    MainActivity mainActivity = owner.activity;
                    ActivitySession session = mainActivity.session;
                    MainViewHolder views = mainActivity.views;
                    LotwBackupStore metrics = views.layoutMetrics;
                    View root = views.root;
                    if (root != null) {
                        int horizontal;
                        // The screen width is taken as at least 320 dp. Below 400 dp the
                        // horizontal padding is 4 dp, otherwise 8. For example, 360 dp gives 4 dp
                        // and 411 dp gives 8 dp.
                        if (Math.max(320, metrics.context.getResources().getConfiguration().screenWidthDp) < 400) {
                            horizontal = 4;
                        } else {
                            horizontal = 8;
                        }
                        root.setPadding(metrics.dp(horizontal), metrics.dp(4), metrics.dp(horizontal), metrics.dp(4));
                    }
                    ((MainPanelController) session.owner).layoutPanels();
                    ((MainPanelController) session.owner).applyInsets();
                    HeaderPanel headerPanel = views.headerPanel;
                    if (headerPanel != null) {
                        headerPanel.relayout();
                    }
                    DialogManager dialogs = views.dialogs;
                    if (dialogs != null) {
                        // Dialog sizes are updated while looping over a copy of the state values,
                        // so changes to stateByDialog during the updates do not disturb the loop.
                        ArrayList list = new ArrayList<>(dialogs.stateByDialog.values());
                        int size = list.size();
                        int i = 0;
                        while (i < size) {
                            Object state = list.get(i);
                            i++;
                            dialogs.updateDialogSize((DialogState) state);
                        }
                    }
                    TxStatusView txStatus = views.txStatus;
                    if (txStatus != null) {
                        txStatus.resetLayout();
                    }
                    TextPair callFields = views.callFields;
                    if (callFields != null) {
                        // The two call fields are blanked as part of the reflow.
                        callFields.primary = "";
                        callFields.secondary = "";
                    }
                    LogPanel logPanel = views.logPanel;
                    if (logPanel != null) {
                        logPanel.relayout();
                        views.logPanel.refresh();
                    }
                    ((MainPanelController) session.owner).refresh();
                    ((ActivityBinding) session.host).logMessage("Activity configuration reflow completed without restarting the runtime");
                }
                finally {
                    radioSession.reflowing = false;
                }
            }
        }
    }

    public boolean hasLiveRadio() {
        ActivitySession session = this.activity.session;
        // The radio counts as live while the main panel runs, or else while the session's Hunter
        // supplier exists and is running.
        if (!((MainPanelController) session.owner).isRunning()) {
            Hunter supplier = (Hunter) session.supplier;
            if (supplier == null || !supplier.running) {
                return false;
            }
        }
        return true;
    }

    public long getDecoderClock() {
        // This is the host binding's clock, the same one markInteraction and the capture timing
        // use.
        return ((ActivityBinding) this.activity.session.host).clockMillis();
    }

    public void publishWatchAlerts(SpotWindow decodes) {
        QsoCompletionController watchLoop = (QsoCompletionController) this.activity.sessionHolder.watchNotifier;
        if (watchLoop != null) {
            // Cooldowns are saved on every call, even when there are no decodes to check.
            watchLoop.saveCooldowns(true);
            if (decodes != null && !decodes.decodes.isEmpty()) {
                long clock = ((ActivityBinding) ((MainActivityBridge) watchLoop.logStore).activity.session.host).clockMillis();
                Clock.nowMillis();
                IgnoreMap ignoreMap = (IgnoreMap) watchLoop.ignoreMap;
                synchronized (ignoreMap) {
                    // Ignore entries are pruned by StaleEntryFilter against the host clock before
                    // any decode is checked.
                    ignoreMap.entries.entrySet().removeIf(new StaleEntryFilter(10, clock));
                }
                LinkedHashMap map = new LinkedHashMap<>();
                for (Candidate candidate : (List<Candidate>) decodes.decodes) {
                    // The worked-on-band flags block an alert; the rare flags are its matches.
                    ConfirmationTag alert = watchLoop.buildWatchAlert(candidate);
                    Iterator blockers = alert.workedBand.iterator();
                    if (blockers.hasNext()) {
                        blockers.next();
                        Guards.fail();
                        return;
                    }
                    if (alert.rare.isEmpty()) {
                        continue;
                    }
                    ArrayList list = new ArrayList<>();
                    for (Object match : alert.rare) {
                        if (match == null) {
                            IgnoreMap ignored = (IgnoreMap) watchLoop.ignoreMap;
                            String from = candidate.from;
                            synchronized (ignored) {
                                continue;
                            }
                        }
                        Guards.fail();
                        return;
                    }
                    if (list.isEmpty()) {
                        continue;
                    }
                    // One batch per decode: keyed by the decode record's identity.
                    String key = TxFormatter.recordKey(candidate);
                    DeviceBatch batch = (DeviceBatch) map.get(key);
                    if (batch == null) {
                        map.put(key, new DeviceBatch(candidate, list));
                    } else {
                        LinkedHashMap merged = new LinkedHashMap<>();
                        Iterator existing = batch.items.iterator();
                        if (existing.hasNext()) {
                            existing.next();
                            Guards.fail();
                            return;
                        }
                        Iterator added = list.iterator();
                        if (added.hasNext()) {
                            added.next();
                            Guards.fail();
                            return;
                        }
                        Collection values = merged.values();
                        ArrayList copy = new ArrayList<>(values.size());
                        Iterator valueIterator = values.iterator();
                        while (valueIterator.hasNext()) {
                            TextUtil.addNext(valueIterator, copy);
                        }
                        List combined = Collections.unmodifiableList(copy);
                        map.put(key, new DeviceBatch(candidate, combined));
                    }
                    // Collection stops at 64 batches, and a log line notes the limit.
                    if (map.size() >= 64) {
                        ((ActivityBinding) ((MainActivityBridge) watchLoop.logStore).activity.session.host).logMessage("Watch alert batch limited to 64 decodes");
                        break;
                    }
                }
                if (map.isEmpty()) {
                    return;
                }
                ArrayList list = new ArrayList<>(map.values());
                ArrayList<WatchRuleMatch> arrayList = new ArrayList<>();
                int size = list.size();
                int i = 0;
                int index = 0;
                while (index < size) {
                    DeviceBatch batch = (DeviceBatch) list.get(index);
                    index++;
                    ArrayList rules = new ArrayList<>();
                    Iterator matches = batch.items.iterator();
                    if (matches.hasNext()) {
                        matches.next();
                        Guards.fail();
                        return;
                    }
                    Candidate candidate = batch.header;
                    arrayList.add(new WatchRuleMatch(candidate.from, candidate.text, rules));
                }
                ReadOnlyList immutableList = new ReadOnlyList(arrayList);
                LifecycleRunner activityGone = ((MainActivityBridge) watchLoop.logStore).activity.hunter;
                // When the activity's Hunter is running, the alerts go straight to the watch loop.
                // Otherwise they are kept on the loop, along with a copy of the batches, and a log
                // line notes that they were retained in the background.
                if (activityGone != null && activityGone.running) {
                    watchLoop.onWatchAlert(immutableList, list);
                    return;
                }
                watchLoop.retainedAlerts = immutableList;
                ArrayList retained = new ArrayList<>(list.size());
                int count = list.size();
                Object item;
                for (; i < count; i = TextUtil.addAndAdvance(i, 1, item, retained, item)) {
                    item = list.get(i);
                }
                watchLoop.counter = Collections.unmodifiableList(retained);
                ((ActivityBinding) ((MainActivityBridge) watchLoop.logStore).activity.session.host).logMessage("Watch alert retained while application is in background");
            }
        }
    }

    public void resumeReceive() {
        // Mode 6 stops the ClockHost clock directly on the calling thread. Every other mode posts
        // FeedAction kind 6 through the host binding.
        switch (this.mode) {
            default: {
                ActivitySession session = this.activity.session;
                ((ActivityBinding) session.host).post(new FeedAction((ClockHost) session.secondFeed, 6));
                return;
            }
            case 6: 
        }
        ((ClockHost) this.activity.session.secondFeed).stopClock();
    }

    public void dispatchCommand(MeterReadings reception) {
        // Mode 16 posts TransmitResetTask with 0 and every other mode with 1. The reception
        // reading is passed along in both cases.
        switch (this.mode) {
            default: {
                this.activity.uiPoster.post(new TransmitResetTask(this.activity, reception, 1));
                return;
            }
            case 16: 
        }
        this.activity.uiPoster.post(new TransmitResetTask(this.activity, reception, 0));
    }

    public boolean isStopping() {
        boolean stopping = true;
        // True when the activity is shutting down, finishing or destroyed. Mode 1 also returns
        // true once the runtime gate reports stopped, and that flag is read under the gate's lock.
        switch (this.mode) {
            case 1:
                if (!this.activity.shuttingDown && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
                    RuntimeGate gate = this.activity.runtimeGate;
                    boolean stopped;
                    synchronized (gate) {
                        stopped = gate.stopped;
                    }
                    if (!stopped) {
                        stopping = false;
                    }
                }
                return stopping;
            default:
                return !this.activity.shuttingDown && !this.activity.isFinishing() && !this.activity.isDestroyed() ? false : stopping;
        }
    }

    /** The activity is shutting down, finishing or destroyed: UI work for it is dropped. */
    public boolean isActivityGone() {
        return this.activity.shuttingDown || this.activity.isFinishing() || this.activity.isDestroyed();
    }

    /** The same log line as log(String), under the name the QSO selector uses. */
    public void logMessage(String message) {
        log(message);
    }

    /**
     * A new power/SWR reading from the meter monitor: the main panel redraws from the monitor's
     * snapshot on the UI thread.
     */
    public void onStatusChanged(RadioStatus status) {
        MainPanelController panel = (MainPanelController) this.activity.session.owner;
        // The refresh is posted through the UI poster, so the panel is redrawn on that poster's
        // thread, not the caller's. The status argument itself is not read.
        this.activity.uiPoster.post(panel::refresh);
    }

    /** Puts the CQ button back to its idle "Start CQ" label; stopCq stops the worker itself. */
    public void startCq() {
        TextView view = this.activity.views.saveButton;
        if (view != null) {
            // The label change is posted to the view's own thread. A missing button is skipped.
            view.post(() -> view.setText(R.string.start_cq));
        }
    }

    /** Stops the auto-CQ worker, so a station being answered is not called over. */
    public void stopCq() {
        TxCoordinator coordinator = this.activity.txCoordinator;
        if (coordinator != null) {
            // This passes false where stopWorker passes true, and the two also send different
            // event text.
            coordinator.recordEvent("QSO selection", false);
        }
    }

    /** Stops the auto-CQ worker before an operator selection; the worker thread is interrupted. */
    public void stopWorker() {
        TxCoordinator coordinator = this.activity.txCoordinator;
        if (coordinator != null) {
            coordinator.recordEvent("Station selected by the operator", true);
        }
    }

    /** Shows message as the status headline; it is logged as well. */
    public void showStatus(String message) {
        ((ActivityBinding) this.activity.session.host).showStatus(message);
    }

    /** The digital mode the station operates in now, which a selected station must match. */
    public FtMode currentOperatingContext() {
        return currentMode();
    }

    /** Redraws the operating view after the QSO session changed. */
    public void refreshSession() {
        ((ActivityBinding) this.activity.session.host).refreshOperatingView();
    }

    /** Redraws the transmit controls after the queued message changed. */
    public void refreshTransmit() {
        ((ActivityBinding) this.activity.session.host).refreshControls();
    }

    public void announceStatus(String string2) {
        switch (this.mode) {
            default: {
                this.activity.uiPoster.post(new ActivityMessageTask(this.activity, string2, 4));
                return;
            }
            case 16: 
        }
        this.activity.uiPoster.post(new ActivityMessageTask(this.activity, string2, 3));
    }

    public void cancelHunt() {
        ((Hunter) this.activity.session.supplier).stopForOperator();
    }

    /**
     * Defers an operator's QSO selection while Auto CQ owns transmit. With no target, or with no
     * CQ worker running, alive or requested, it returns false and the caller proceeds itself.
     * Otherwise it stores a pending selection, stops CQ, resets the CQ button and schedules a
     * deferred start.
     */
    public boolean selectQso(CqMessage target, CallDirection direction, boolean resumed, TimeSlotMode timeSlotMode) {
        ClockHost secondFeed = (ClockHost) this.activity.session.secondFeed;
        MainActivityBridge bridge = secondFeed.bridge;
        boolean workerAlive = bridge.activity.txCoordinator.worker.isWorkerAlive();
        if (target == null) {
            return false;
        }
        RadioCommandState txRequest = bridge.activity.txCoordinator.worker.txRequest;
        boolean autoCq;
        // A CQ counts as requested when the worker's pending TX request is a CQ. That request is
        // read under its own lock.
        synchronized (txRequest) {
            TxRequest request = (TxRequest) txRequest.value;
            autoCq = request != null && request.isCq();
        }
        if (!bridge.activity.txCoordinator.worker.running && !workerAlive && !autoCq) {
            return false;
        }
        QsoRecorder qsoRecorder = bridge.activity.qsoRecorder;
        String call = target.call;
        synchronized (qsoRecorder) {
            // The selection keeps how long the station has been selected only when the operator
            // picked it and it is already the active call. In any other case since is -1.
            long since = timeSlotMode == TimeSlotMode.OPERATOR_SELECTION && qsoRecorder.hasActiveQso()
                    && CallUtil.sameCall(call, qsoRecorder.activeCall()) ? qsoRecorder.selectedSince() : -1L;
            qsoRecorder.pendingSelection = new QsoSelection(call, direction, resumed, timeSlotMode, since);
        }
        // The CQ worker is stopped for the selected QSO (TX coordinator bumps its sequence first).
        bridge.activity.txCoordinator.recordEvent("QSO selected: " + target.call, true);
        ((MainActivityBridge) ((RuntimeServiceHub) bridge.activity.session.firstFeed).target).logInfoToFile("QSO selected while Auto CQ was active");
        TextView view = bridge.activity.views.saveButton;
        if (view != null) {
            view.setText(R.string.start_cq);
        }
        bridge.showStatus("Stopping CQ before answering " + target.call + "\u2026");
        bridge.logEvent("QSO deferred until Auto CQ releases TX: call=" + target.call + " cqRunning=" + bridge.activity.txCoordinator.worker.running
                + " workerAlive=" + workerAlive + " txOwner=" + bridge.activity.txCoordinator.currentReservationLabel());
        RuntimeServiceHub runtimeServices = bridge.activity.runtimeServices;
        DeferredStart runnable = new DeferredStart(runtimeServices, 0, 17);
        // The deferred start runs 25 ms later on the UI poster. By then the TX coordinator has had
        // the stop event recorded above.
        bridge.activity.uiPoster.postDelayed(runnable, 25L);
        return true;
    }

    public int getRadioBand(int n2) {
        // Modes 1, 2 and 4 reach the same resolve call as the default branch, so n2 is resolved by
        // the main panel in every case.
        switch (this.mode) {
            default: {
                return ((MainPanelController) this.activity.session.owner).resolve(n2);
            }
            case 1: 
            case 2: 
            case 4: 
        }
        return ((MainPanelController) this.activity.session.owner).resolve(n2);
    }

}
