/*
 * Writes one section of a plain-text diagnostics report into a DiagnosticsReport through append3,
 * mostly as "Label: value" lines that each end in a newline. kind picks both the section and what
 * source must be. Kind 0 expects a MainActivity and copies its header. Kind 1 expects a
 * MainActivity and prints trace-loss counters. Any other kind expects an ActivityBinding, and the
 * long status dump reads its subsystems through bridge.activity. Missing subsystems print fixed
 * placeholders such as "-", "unavailable" or "not initialized" instead of failing. Several values
 * are read inside synchronized blocks on their owning objects, one short lock per value, so the
 * lines of one call do not form a single consistent snapshot.
 */
package unnamed;

import android.content.SharedPreferences;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Appends one section of the diagnostics report, selected by kind.
 */
public final class DiagnosticsReport2 {
    /**
     * Chooses the section; a kind that does not match the source's type fails with
     * ClassCastException at the first cast.
     */
    public final int kind ;
    public final Object source ;

    public DiagnosticsReport2(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    public final void writeDiagnostics(DiagnosticsReport diagnosticsReport) {
        switch (kind) {
            case 0: {
                // The header text is fetched from the holder's get() at write time, followed by
                // one newline.
                diagnosticsReport.append3(((MainActivity)this.source).diagnosticHeader.get());
                diagnosticsReport.append3("\n");
                break;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity)this.source;
                QsoTransmitter qsoTransmitter = mainActivity.qsoTransmitter;
                // A transmitter that is not yet created prints one "unavailable" line instead of
                // both counters.
                if (qsoTransmitter == null) {
                    diagnosticsReport.append3("QSO TX trace: unavailable\n");
                } else {
                    // Each tracer prints two lines: startedCount under "lost" and finishedCount
                    // under "queued/unconfirmed".
                    diagnosticsReport.append3("QSO TX trace lines lost: " + qsoTransmitter.startedCount.get() + "\nQSO TX trace lines queued/unconfirmed: " + qsoTransmitter.finishedCount.get() + "\n");
                }
                OperatorPanel operatorPanel = mainActivity.actionContext;
                if (operatorPanel == null) {
                    diagnosticsReport.append3("Auto CQ TX trace: unavailable\n");
                } else {
                    diagnosticsReport.append3("Auto CQ TX trace lines lost: " + operatorPanel.startedCount.get() + "\nAuto CQ TX trace lines queued/unconfirmed: " + operatorPanel.finishedCount.get() + "\n");
                }
                // The tracer is reached through services.secondFeed, which the cast requires to be
                // a ClockHost, as ActivationSession2's activity constructor builds it; its primary
                // and secondary fields are cast to AtomicLong counters.
                TxSlotTracer txSlotTracer = (TxSlotTracer) ((ClockHost) mainActivity.services.secondFeed).tracer;
                diagnosticsReport.append3("Auxiliary operating diagnostics lost: " + ((AtomicLong)txSlotTracer.primary).get() + "\nAuxiliary operating diagnostics queued/unconfirmed: " + ((AtomicLong)txSlotTracer.secondary).get() + "\n");
                break;
            }
            default: {
                ActivityBinding activityBinding = (ActivityBinding)this.source;
                diagnosticsReport.append3("App clock: ");
                diagnosticsReport.append3(activityBinding.clockStatus());
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("CQ reply authorization: ");
                // Prints true only when a cqResponse exists and is enabled; the same test decides
                // the "CQ session" line further down.
                diagnosticsReport.append3(activityBinding.bridge.activity.cqResponse != null && activityBinding.bridge.activity.cqResponse.enabled);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("Activity: ");
                // services.settings must be an ActivityBinding, and it supplies the activity
                // label.
                diagnosticsReport.append3(((ActivityBinding) activityBinding.bridge.activity.services.settings).activityLabel());
                diagnosticsReport.append3("\n");
                PotaSpotter potaSpotter = activityBinding.bridge.activity.potaSpotter;
                // The POTA line appears only when a spotter exists, with no placeholder otherwise;
                // all five values come from a single snapshot() call.
                if (potaSpotter != null) {
                    SpotSnapshot activationRequest = potaSpotter.client.snapshot();
                    diagnosticsReport.append3("POTA auto-spot: enabled=");
                    diagnosticsReport.append3(activationRequest.autoSpotEnabled);
                    diagnosticsReport.append3(" / onAir=");
                    diagnosticsReport.append3(activationRequest.spotOnAir);
                    diagnosticsReport.append3(" / inFlight=");
                    diagnosticsReport.append3(activationRequest.postInFlight);
                    diagnosticsReport.append3(" / lastSuccess=");
                    long lastSuccess = activationRequest.lastSuccessMs;
                    // A zero or negative lastSuccessMs prints "-"; only positive times are
                    // formatted.
                    diagnosticsReport.append3(lastSuccess <= 0L ? "-" : Clock.formatLong(lastSuccess));
                    diagnosticsReport.append3(" / status=");
                    diagnosticsReport.append3(activationRequest.statusText);
                    diagnosticsReport.append3("\n");
                }
                diagnosticsReport.append3("Digital mode: ");
                diagnosticsReport.append3(activityBinding.digitalMode().label);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("Station jurisdiction: ");
                diagnosticsReport.append3(activityBinding.bridge.activity.stationProfile.jurisdiction());
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("Radio gate: ");
                diagnosticsReport.append3(((ClockHost) activityBinding.bridge.activity.services.secondFeed).gateStatus());
                diagnosticsReport.append3("\n");
                // The dial frequency in Hz; 14074000 prints "14.074 MHz", Locale.US keeps the dot
                // as decimal separator, and zero or negative prints "-".
                long l = activityBinding.bridge.dialFrequencyHz();
                diagnosticsReport.append3("Radio frequency: ");
                String frequencyText;
                if (l <= 0L) {
                    frequencyText = "-";
                } else {
                    Object clockHost = activityBinding.bridge.activity.services.secondFeed;
                    frequencyText = String.format(Locale.US, "%.3f MHz", Double.valueOf((double)l / 1.0E6));
                }
                diagnosticsReport.append3(frequencyText);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("TX offset: ");
                diagnosticsReport.append3(activityBinding.bridge.txOffsetHz());
                diagnosticsReport.append3(" Hz (");
                // When isRadioEnabled is true the offset is shown as locked, otherwise as
                // following the target.
                diagnosticsReport.append3(((MainPanelController) activityBinding.bridge.activity.services.owner).isRadioEnabled() ? "locked" : "follows target");
                diagnosticsReport.append3(")\n");
                diagnosticsReport.append3("Audio slot finder: ");
                // The slot finder status is computed for the same digital mode and TX offset
                // printed above.
                diagnosticsReport.append3(activityBinding.bridge.activity.decodeHistory.slotFinderStatus(activityBinding.digitalMode(), activityBinding.bridge.txOffsetHz()));
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("TX busy: ");
                diagnosticsReport.append3(activityBinding.bridge.activity.txController.isBusy());
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("TX safety inhibit: ");
                // The active flag and the reason are read separately, the reason under the
                // inhibit's lock, so they may come from different moments.
                diagnosticsReport.append3(activityBinding.bridge.activity.txController.safetyInhibit.isActive());
                diagnosticsReport.append3(" / reason=");
                StatusSnapshot2 statusSnapshot2 = activityBinding.bridge.activity.txController.safetyInhibit;
                String reason;
                synchronized (statusSnapshot2) {
                    reason = statusSnapshot2.message;
                }
                diagnosticsReport.append3(reason);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("Auto CQ: ");
                diagnosticsReport.append3(activityBinding.bridge.activity.txController.autoCq.state);
                diagnosticsReport.append3(" / stopReason=");
                diagnosticsReport.append3(activityBinding.bridge.activity.txController.autoCq.stopReason);
                diagnosticsReport.append3(" / cqMax=");
                // A missing cq_watchdog preference reads as 20 before RuntimeServiceHub.clamp is
                // applied with bounds 1 and 100.
                diagnosticsReport.append3(RuntimeServiceHub.clamp(((SharedPreferences)activityBinding.bridge.activity.settingsStore.preferences).getInt("cq_watchdog", 20), 1, 100));
                diagnosticsReport.append3(" / qsoTxMax=");
                diagnosticsReport.append3(activityBinding.qsoTxLimit());
                diagnosticsReport.append3("\n");
                TimedFlag cachedValue = activityBinding.bridge.activity.cqResponse;
                diagnosticsReport.append3("CQ response auto-start: pending=");
                // pending only shows whether a cqResponse object exists, whatever its enabled flag
                // says.
                diagnosticsReport.append3(cachedValue != null);
                diagnosticsReport.append3(" / lastCqWindow=");
                CachedValue lastCqSlot = activityBinding.bridge.activity.lastCqSlot;
                long lastCqWindow;
                // Read under the slot's lock, as CqTransmitTask writes it.
                synchronized (lastCqSlot) {
                    lastCqWindow = lastCqSlot.timestamp;
                }
                // Here only negative values print "-", so a zero window is formatted, unlike
                // lastSuccess above.
                diagnosticsReport.append3(lastCqWindow < 0L ? "-" : Clock.formatLong(lastCqWindow));
                diagnosticsReport.append3(" / responseWindow=");
                String responseWindow;
                long timestamp;
                // The response window needs both a cqResponse and a non-negative timestamp; if
                // either is missing it prints "-".
                if (cachedValue != null && (timestamp = cachedValue.timestamp) >= 0L) {
                    responseWindow = Clock.formatLong(timestamp);
                } else {
                    responseWindow = "-";
                }
                diagnosticsReport.append3(responseWindow);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("Radio state: ");
                diagnosticsReport.append3(activityBinding.bridge.activity.radioSession.describe());
                diagnosticsReport.append3("\n");
                // When getState() returns null, the five CAT lines below print placeholders:
                // identity and operating state "unverified", health "unavailable", safety
                // "unverified", raw "-".
                RadioStatus2 radioStatus2 = activityBinding.bridge.activity.radioSession.getState();
                diagnosticsReport.append3("CAT identity: ");
                diagnosticsReport.append3(radioStatus2 == null ? "unverified" : radioStatus2.describe());
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("CAT operating state: ");
                diagnosticsReport.append3(radioStatus2 == null ? "unverified" : radioStatus2.getStateLabel());
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("CAT receiver health: ");
                String receiverHealth;
                if (radioStatus2 == null) {
                    receiverHealth = "unavailable";
                } else {
                    RadioStateDetails details = radioStatus2.details;
                    RigModel mode = radioStatus2.mode;
                    // Missing details name the radio model instead of a health text; the health is
                    // the driver's signal/AGC/RF gain line.
                    receiverHealth = details == null ? "Not available on ".concat(mode.label) : details.describeMeters(mode);
                }
                diagnosticsReport.append3(receiverHealth);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("CAT TX safety: ");
                String txSafety;
                if (radioStatus2 == null) {
                    txSafety = "unverified";
                } else {
                    RadioStateDetails details = radioStatus2.details;
                    // The driver's sideband/VOX/audio source/timeout line.
                    txSafety = details == null ? "Driver did not report safety details" : details.describeAudio();
                }
                diagnosticsReport.append3(txSafety);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("CAT raw: ");
                diagnosticsReport.append3(radioStatus2 == null ? "-" : radioStatus2.model);
                diagnosticsReport.append3("\n");
                PowerSwrMonitor powerSwrMonitor = activityBinding.bridge.activity.powerSwrMonitor;
                // A missing monitor and an empty summary both print as "-" below.
                String string = powerSwrMonitor == null ? "" : powerSwrMonitor.snapshot.summary;
                diagnosticsReport.append3("Power/SWR: ");
                diagnosticsReport.append3(string.isEmpty() ? "-" : string);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("SWR protection: ");
                // The SWR limit is printed with one decimal place.
                diagnosticsReport.append3(Clock.formatDecimal(activityBinding.swrLimit(), 1));
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("Display units: regional ");
                diagnosticsReport.append3(MeasurementSystem.detectDefault().name());
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("TX CAT monitoring: enabled\n");
                diagnosticsReport.append3("TX audio drive: ");
                MainActivity mainActivity = activityBinding.bridge.activity;
                AudioLevelSettings audioLevels = mainActivity.audioLevels;
                String drive;
                // Without audio level settings a fixed 100% text is printed; otherwise the rig
                // model, with UNKNOWN for a null model, goes into describeTxDrive with the
                // constant 255, under the settings' lock.
                if (audioLevels == null) {
                    drive = "100% (operator-adjustable PCM drive)";
                } else {
                    RigModel model = mainActivity.radioSession.currentStatus();
                    synchronized (audioLevels) {
                        if (model == null) {
                            model = RigModel.UNKNOWN;
                        }
                        drive = AudioLevelSettings.describeTxDrive(model, audioLevels.modulationLevel, 255, audioLevels.txPercent(model));
                    }
                }
                diagnosticsReport.append3(drive);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("RX audio timeline: ");
                RigPoller rigPoller = activityBinding.bridge.activity.rigPoller;
                String timelineStatus;
                if (rigPoller == null) {
                    timelineStatus = "not initialized";
                } else {
                    // releasedForTx is checked first and wins over the recorder state; a recorder
                    // with a stored failure prints "failed: " plus its message, which becomes
                    // "null" when the Throwable has none.
                    synchronized (rigPoller) {
                        if (rigPoller.releasedForTx) {
                            timelineStatus = "released for TX";
                        } else {
                            AudioRecorder timeline = rigPoller.recorder;
                            if (timeline == null) {
                                timelineStatus = "not running";
                            } else {
                                Throwable failure = timeline.failure;
                                timelineStatus = failure == null ? "running" : "failed: " + failure.getMessage();
                            }
                        }
                    }
                }
                diagnosticsReport.append3(timelineStatus);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("Post-TX receive recovery: ");
                // The last validated receive window of the spot tracker, over the last three
                // periods of the mode (as the status line assesses it).
                SpotTracker recoveryTracker = activityBinding.bridge.activity.spotTracker;
                // With a 15000 ms period the window passed is 45000 ms; with no tracker the
                // NO_RECOVERY message is printed.
                PostTxRecovery recovery = recoveryTracker == null ? null
                        : recoveryTracker.findPendingResult(activityBinding.currentMillis(), activityBinding.digitalMode().periodMs * 3L);
                // A found result is prefixed "ok: " or "not trusted: " according to its ok flag.
                diagnosticsReport.append3(recovery == null ? PostTxRecovery.NO_RECOVERY.message
                        : (recovery.ok ? "ok: " : "not trusted: ") + recovery.message);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("Field event trace: retained=");
                BoundedQueue boundedQueue = activityBinding.bridge.activity.fieldEvents;
                int retained;
                // retained is the deque size read under the queue's lock; dropped is read from
                // limit under a second lock, so the two values can straddle a change.
                synchronized (boundedQueue) {
                    retained = ((ArrayDeque)boundedQueue.queue).size();
                }
                diagnosticsReport.append3(retained);
                diagnosticsReport.append3(" / dropped=");
                BoundedQueue boundedQueue2 = activityBinding.bridge.activity.fieldEvents;
                long dropped;
                synchronized (boundedQueue2) {
                    dropped = boundedQueue2.limit;
                }
                diagnosticsReport.append3(dropped);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("Diagnostic queue drops: ");
                DiagnosticLog diagnosticLog = activityBinding.bridge.activity.diagnosticLog;
                // A missing diagnostic log prints "-".
                diagnosticsReport.append3(diagnosticLog == null ? "-" : diagnosticLog.snapshot());
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3(activityBinding.bridge.decoderSummary());
                diagnosticsReport.append3("\n");
                // appendDecoderStats writes into the report directly; this method adds no newline
                // after it.
                NumberFormatting.appendDecoderStats(diagnosticsReport, activityBinding.bridge.activity.decoderStats);
                diagnosticsReport.append3("Callsign hashes: ");
                CallsignCache callsignCache = activityBinding.bridge.activity.callsignCache;
                int hashCount;
                // A missing cache counts as zero hashes; otherwise the set size is read under the
                // cache's lock.
                if (callsignCache == null) {
                    hashCount = 0;
                } else {
                    synchronized (callsignCache) {
                        hashCount = callsignCache.callsigns.size();
                    }
                }
                diagnosticsReport.append3(hashCount);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("Outbound reports: PSK=");
                // The PSK upload preference reads as false when it is unset.
                diagnosticsReport.append3(((SharedPreferences)activityBinding.bridge.activity.settingsStore.preferences).getBoolean("psk_reporter_upload", false));
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("Spots: ");
                RadioLogger radioLogger = activityBinding.bridge.activity.radioLogger;
                // A null logger prints "not started", otherwise its status text.
                diagnosticsReport.append3(radioLogger == null ? "not started" : radioLogger.status);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("Time authority: ");
                diagnosticsReport.append3(activityBinding.bridge.activity.timeSource.quality().authority);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("QSO: ");
                // Newlines in the QSO description become " | " so that it stays on one report
                // line.
                diagnosticsReport.append3(activityBinding.bridge.activity.qsoSession.describe(activityBinding.qsoTxLimit()).replace("\n", " | "));
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("Logged QSOs: ");
                QsoLogbook qsoLog = activityBinding.bridge.activity.qsoLog;
                int loggedCount;
                synchronized (qsoLog) {
                    // entries is cast to ArrayList and its size read under the logbook's lock.
                    loggedCount = ((ArrayList)qsoLog.entries).size();
                }
                diagnosticsReport.append3(loggedCount);
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("CQ session: ");
                diagnosticsReport.append3(activityBinding.bridge.activity.cqResponse != null && activityBinding.bridge.activity.cqResponse.enabled ? "ACTIVE" : "INACTIVE");
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("Decoded windows retained: ");
                diagnosticsReport.append3(activityBinding.bridge.activity.decodeHistory.retainedWindowCount());
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3("DT warning: ");
                // The DT warning threshold, printed with two decimals and an "s" suffix.
                diagnosticsReport.append3(Clock.formatDecimal(activityBinding.dtWarningSeconds(), 2));
                diagnosticsReport.append3("s\n");
                diagnosticsReport.append3("AP decode policy: ");
                diagnosticsReport.append3(activityBinding.decodePolicy().label);
                diagnosticsReport.append3("\n");
                // Decodes from every recent window are merged into one list, so DT health is
                // measured across all of them against the same threshold as the warning line.
                ArrayList<Candidate> recentDecodes = new ArrayList<>();
                for (SpotWindow window : activityBinding.bridge.activity.decodeHistory.recentWindows()) {
                    recentDecodes.addAll(window.decodes);
                }
                DtHealth dtHealth = DecodeContext.dtHealth(recentDecodes, activityBinding.dtWarningSeconds());
                // %+ forces a sign on the median, e.g. -0.1234 prints "-0.123s" and 0.2 prints
                // "+0.200s".
                diagnosticsReport.append3(String.format(Locale.US,
                        "Recent DT health: count=%d median=%+.3fs p90Abs=%.3fs warnings=%d threshold=%.3fs",
                        dtHealth.count, dtHealth.median, dtHealth.p90Abs, dtHealth.warnings, dtHealth.threshold));
                diagnosticsReport.append3("\n");
                diagnosticsReport.append3(activityBinding.bridge.activity.decodeHistory.modeSummary(activityBinding.digitalMode()));
                diagnosticsReport.append3("\n");
            }
        }
    }
}
