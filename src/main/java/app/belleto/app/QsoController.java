/*
 * Runs one directed two-station contact as a phase machine, from the opening call through signal
 * report, roger report and RR73/RRR to an optional closing 73. A start method seeds the target,
 * reports and phase from a decoded station record. nextMessage builds the text for the current
 * phase, and markTransmitted advances the phase after that text goes out and arms retry counting.
 * observe advances the phase from decodes the target addressed to our callsign. The phase, the
 * completed/skipped step sets and the retry state are shared by all of these. configureStation
 * must run first, since message building and observation yield nothing while our callsign is
 * empty.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * One instance is reused across contacts; every start or clear overwrites all per-target fields,
 * so no value from a previous target carries over.
 */
final class QsoController {
    private String myCallsign = "";
    private String myGrid = "";
    private String targetCallsign = "";
    private String targetGrid = "";
    /**
     * Report we send to the target, derived from the target's decoded SNR and formatted as a
     * signed two-digit string such as "-07".
     */
    private String receivedReport = "";
    /**
     * Report the target gave us, with any leading "R" removed, so both "R-12" and "-12" are stored
     * as "-12".
     */
    private String remoteReport = "";
    /**
     * 1500 is the fallback audio offset used whenever no positive frequency is known.
     */
    private int targetAudioFrequency = 1500;
    /**
     * Stays null until a station record or a decode supplies a slot; summary shows "?" for null.
     */
    private SlotParity targetReceiveSlot;
    private QsoPhase phase = QsoPhase.IDLE;
    private boolean activatorRole;
    /**
     * Set when the target's RR73 has been decoded. It makes durableCompletionReached true even
     * while the phase still offers a courtesy 73.
     */
    private boolean receivedRr73;
    /**
     * Newline-separated trace of the last observe call, one line per matching decode. Start, clear
     * and restore reset it to empty.
     */
    private String lastObservationAudit = "";
    /**
     * A step can sit in skippedSteps without being in completedSteps. exchangeItems reports
     * skipped steps as complete as well.
     */
    private final EnumSet<QsoExchangeStep> completedSteps = EnumSet.noneOf(QsoExchangeStep.class);
    private final EnumSet<QsoExchangeStep> skippedSteps = EnumSet.noneOf(QsoExchangeStep.class);
    /**
     * Null when no sent message is waiting for a reply. Otherwise it holds the text to repeat, the
     * phase it belongs to and how many times it has been sent.
     */
    private RetryState retryState;

    /**
     * Both values are trimmed and upper-cased. Until myCallsign is non-empty, nextMessage returns
     * "" and observe returns false.
     */
    void configureStation(String myCallsign, String myGrid) {
        this.myCallsign = normalize(myCallsign);
        this.myGrid = normalize(myGrid);
    }

    /**
     * The plain variants resume from the station's last message type and keep its report. The
     * "Fresh" variants always start at READY_TO_CALL and discard the remote report.
     */
    void startFromStation(StationRecord station) {
        startFromStation(station, true, false);
    }

    void startFromTarget(QsoTarget target) {
        startFromStation(target == null ? null : target.protocolRecord(), true, false);
    }

    void startFreshFromStation(StationRecord station) {
        startFromStation(station, false, false);
    }

    void startFreshFromTarget(QsoTarget target) {
        startFromStation(target == null ? null : target.protocolRecord(), false, false);
    }

    /**
     * Resuming as the calling side needs a record both addressed to us and carrying evidence of an
     * exchange already under way.
     */
    static boolean canResumeHunterFrom(StationRecord station) {
        return station != null && station.isDirectedToMe() && station.hasQsoExchangeEvidence();
    }

    static boolean canResumeHunterFrom(QsoTarget target) {
        return target != null && target.directedToMe && target.exchangeEvidence;
    }

    void startActivatorFromStation(StationRecord station) {
        startFromStation(station, true, true);
    }

    /**
     * Returns false without touching any state when the mode or the station does not qualify, so a
     * refused start leaves the current contact intact.
     */
    boolean tryStartActivatorFromStation(StationRecord station, DigitalMode mode) {
        if (!canStartActivatorFrom(station, mode)) return false;
        startFromStation(station, true, true);
        return true;
    }

    boolean tryStartActivatorFromTarget(QsoTarget target, DigitalMode mode) {
        return tryStartActivatorFromStation(target == null ? null : target.protocolRecord(), mode);
    }

    /**
     * The station's mode must equal the selected mode exactly; a null mode always refuses.
     */
    static boolean canStartActivatorFrom(StationRecord station, DigitalMode selectedMode) {
        return selectedMode != null && station != null && station.mode == selectedMode
                && canStartActivatorFrom(station);
    }

    /**
     * A station whose last decode is a closing fragment (RRR, RR73 or 73) qualifies only with
     * exchange evidence. For example, a lone RR73 with no evidence is refused, while any
     * non-closing message type passes.
     */
    static boolean canStartActivatorFrom(StationRecord station) {
        if (station == null) return false;
        boolean terminalFragment = station.lastMessageType == FtxMessageType.RRR
                || station.lastMessageType == FtxMessageType.RR73
                || station.lastMessageType == FtxMessageType.SEVENTY_THREE;
        return !terminalFragment || station.hasQsoExchangeEvidence();
    }

    static boolean canStartActivatorFrom(QsoTarget target) {
        return target != null && canStartActivatorFrom(target.protocolRecord());
    }

    /**
     * Shared start path. A null station clears everything. Otherwise every per-target field is
     * overwritten, so starting while another contact is active abandons it.
     */
    private void startFromStation(StationRecord station, boolean continueReceivedExchange, boolean activatorRole) {
        if (station == null) {
            clear();
            return;
        }
        targetCallsign = normalize(station.callsign);
        targetGrid = station.gridSquare == null ? "" : normalize(station.gridSquare);
        // The report we will send comes from our SNR of this station; for example, an SNR of -7.6
        // gives "-08".
        receivedReport = reportFromSnr(station.lastSnr);
        // A fresh start ignores any report the station sent.
        remoteReport = continueReceivedExchange ? cleanRemoteReport(station.report) : "";
        targetAudioFrequency = station.audioFrequency > 0 ? station.audioFrequency : 1500;
        targetReceiveSlot = station.receiveSlot;
        this.activatorRole = activatorRole;
        // Activator role: a station that fails canStartActivatorFrom leaves the phase IDLE, so
        // hasActiveQso is false even though a target is set. Non-activator: continuing picks the
        // reply to the station's last message, and fresh always calls.
        phase = activatorRole
                ? (canStartActivatorFrom(station) ? activatorStartingPhaseFor(station) : QsoPhase.IDLE)
                : (continueReceivedExchange ? startingPhaseFor(station) : QsoPhase.READY_TO_CALL);
        // Only a continued start carries an RR73 already heard. A fresh start never marks
        // completion as confirmed.
        receivedRr73 = continueReceivedExchange && station.lastMessageType == FtxMessageType.RR73;
        retryState = null;
        lastObservationAudit = "";
        // The step sets are emptied first so that initializeExchangeProgress can mark only the
        // steps before the chosen starting phase.
        completedSteps.clear();
        skippedSteps.clear();
        initializeExchangeProgress(phase);
    }

    /**
     * Keeps myCallsign and myGrid; only target and progress state are reset.
     */
    void clear() {
        targetCallsign = "";
        targetGrid = "";
        receivedReport = "";
        remoteReport = "";
        targetAudioFrequency = 1500;
        targetReceiveSlot = null;
        phase = QsoPhase.IDLE;
        activatorRole = false;
        receivedRr73 = false;
        retryState = null;
        lastObservationAudit = "";
        completedSteps.clear();
        skippedSteps.clear();
    }

    /**
     * IDLE and COMPLETE both count as inactive, as does any phase with an empty target.
     */
    boolean hasActiveQso() {
        return !targetCallsign.isEmpty() && phase != QsoPhase.IDLE && phase != QsoPhase.COMPLETE;
    }

    /**
     * True only while our own closing message (RR73 or 73) is next to send.
     */
    boolean isReadyToTransmitCloseout() {
        return phase == QsoPhase.READY_TO_SEND_RR73 || phase == QsoPhase.READY_TO_SEND_73;
    }

    /**
     * A pending retry takes priority over the phase text. An exhausted retry yields "" rather than
     * null, which returns early and suppresses the phase message. The caller therefore gets
     * nothing to send until a reply is observed, the counter is reset or the step is skipped.
     */
    String nextMessage(int retryLimit) {
        String retry = retryMessageIfAvailable(retryLimit);
        if (retry != null) {
            return retry;
        }
        switch (phase) {
            case READY_TO_CALL:
                // For example, target TGT1, us ME1 and grid AB12 give "TGT1 ME1 AB12". Any missing
                // field yields "", which callers treat as nothing to send.
                return myCallsign.isEmpty() || myGrid.isEmpty() || targetCallsign.isEmpty()
                        ? ""
                        : targetCallsign + " " + myCallsign + " " + myGrid;
            case READY_TO_SEND_REPORT:
                return myCallsign.isEmpty() || targetCallsign.isEmpty() || receivedReport.isEmpty()
                        ? ""
                        : targetCallsign + " " + myCallsign + " " + receivedReport;
            case READY_TO_SEND_R_REPORT:
                return myCallsign.isEmpty() || targetCallsign.isEmpty() || receivedReport.isEmpty()
                        ? ""
                        : targetCallsign + " " + myCallsign + " R" + receivedReport;
            case READY_TO_SEND_RR73:
                return myCallsign.isEmpty() || targetCallsign.isEmpty()
                        ? ""
                        : targetCallsign + " " + myCallsign + " RR73";
            case READY_TO_SEND_73:
                return myCallsign.isEmpty() || targetCallsign.isEmpty()
                        ? ""
                        : targetCallsign + " " + myCallsign + " 73";
            // IDLE, COMPLETE and the AWAITING phases without an armed retry have nothing to send.
            default:
                return "";
        }
    }

    /**
     * Must be called once per actual transmission. A READY phase records its step, moves to the
     * matching AWAITING phase and arms a retry with count 1. A repeat sent while AWAITING only
     * bumps that count. Blank messages change nothing.
     */
    void markTransmitted(String message) {
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        switch (phase) {
            case READY_TO_CALL:
                completedSteps.add(QsoExchangeStep.CALL);
                startRetrying(message, QsoPhase.AWAITING_REPORT);
                phase = QsoPhase.AWAITING_REPORT;
                break;
            case READY_TO_SEND_REPORT:
                completedSteps.add(QsoExchangeStep.REPORT);
                startRetrying(message, QsoPhase.AWAITING_R_REPORT);
                phase = QsoPhase.AWAITING_R_REPORT;
                break;
            case READY_TO_SEND_R_REPORT:
                completedSteps.add(QsoExchangeStep.R_REPORT);
                startRetrying(message, QsoPhase.AWAITING_FINAL);
                phase = QsoPhase.AWAITING_FINAL;
                break;
            // Sending RR73 ends the contact at once; the courtesy 73 is marked skipped unless it
            // was already completed.
            case READY_TO_SEND_RR73:
                completedSteps.add(QsoExchangeStep.FINAL);
                skipAsNotNeeded(QsoExchangeStep.COURTESY_73);
                phase = QsoPhase.COMPLETE;
                retryState = null;
                break;
            case READY_TO_SEND_73:
                completedSteps.add(QsoExchangeStep.COURTESY_73);
                phase = QsoPhase.COMPLETE;
                retryState = null;
                break;
            // In the AWAITING phases a transmission can only be a repeat produced by nextMessage's
            // retry branch, so only the counter advances.
            case AWAITING_REPORT:
                incrementRetry(QsoPhase.AWAITING_REPORT);
                break;
            case AWAITING_R_REPORT:
                incrementRetry(QsoPhase.AWAITING_R_REPORT);
                break;
            case AWAITING_FINAL:
                incrementRetry(QsoPhase.AWAITING_FINAL);
                break;
            default:
                break;
        }
    }

    /**
     * Advances the state only when the sent text matches the text the caller expected, which
     * guards against counting a stale or edited transmission.
     */
    boolean markTransmittedIfExpected(String transmittedMessage, String expectedMessage) {
        if (!sameMessage(transmittedMessage, expectedMessage)) {
            return false;
        }
        markTransmitted(transmittedMessage);
        return true;
    }

    /**
     * Comparison ignores case, surrounding spaces and runs of whitespace, so "tgt1  me1 r-08"
     * equals "TGT1 ME1 R-08". Two blank strings never match.
     */
    private static boolean sameMessage(String left, String right) {
        String normalizedLeft = left == null ? "" : left.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US);
        String normalizedRight = right == null ? "" : right.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US);
        return !normalizedLeft.isEmpty() && normalizedLeft.equals(normalizedRight);
    }

    /**
     * Walks the window's spots in order and considers only those sent by the target to our
     * callsign. At most one phase change is applied per window; later matching spots are logged as
     * deferred. Returns true when the phase changed.
     */
    boolean observe(DecodeWindow window) {
        // Returns before building an audit, so lastObservationAudit keeps the text from the
        // previous window in this case.
        if (window == null || targetCallsign.isEmpty() || myCallsign.isEmpty()) {
            return false;
        }
        boolean changed = false;
        boolean transitionApplied = false;
        StringBuilder audit = new StringBuilder();
        for (DecodedSpot spot : window.spots) {
            if (!isFromTargetToMe(spot)) {
                continue;
            }
            // Frequency, slot and our outgoing report update from every matching spot, including
            // deferred ones, so the last matching spot in the window wins.
            if (spot.audioFrequency > 0) {
                targetAudioFrequency = spot.audioFrequency;
            }
            if (spot.txSlotParity != null) {
                targetReceiveSlot = spot.rxSlotParity();
            }
            // Recomputed on every decode, so the report we send tracks the latest SNR rather than
            // the SNR at start.
            receivedReport = reportFromSnr(spot.snr);
            FtxMessageType type = spot.messageType();
            // Only report-bearing messages overwrite the remote report; RR73 or 73 decodes leave
            // it unchanged.
            if (type == FtxMessageType.SIGNAL_REPORT || type == FtxMessageType.R_SIGNAL_REPORT) {
                remoteReport = cleanRemoteReport(spot.report);
            }
            QsoPhase before = phase;
            // IDLE and COMPLETE have no case below, so decodes in those phases keep this default
            // action and change nothing.
            String action = "ignored: not meaningful in " + before.label;
            if (transitionApplied) {
                action = "deferred: another decode already advanced this RX window";
            } else {
                switch (phase) {
                    // A roger report while we are still due to send our report shows the target
                    // already has one from us. The contact jumps two steps to RR73. A plain report
                    // only lets the activator move ahead.
                    case READY_TO_SEND_REPORT:
                        if (type == FtxMessageType.R_SIGNAL_REPORT) {
                            completedSteps.add(QsoExchangeStep.REPORT);
                            completedSteps.add(QsoExchangeStep.R_REPORT);
                            phase = QsoPhase.READY_TO_SEND_RR73;
                            retryState = null;
                            action = "new R-signal report superseded pending report; send RR73";
                        } else if (type == FtxMessageType.SIGNAL_REPORT) {
                            if (activatorRole) {
                                completedSteps.add(QsoExchangeStep.REPORT);
                                phase = QsoPhase.READY_TO_SEND_R_REPORT;
                                retryState = null;
                                action = "accepted signal-report shortcut; send R-signal report";
                            } else {
                                action = "signal report noted; still send our signal report";
                            }
                        }
                        break;
                    // Our roger report has not gone out yet, but the target's roger report implies
                    // it was not needed, so we skip to RR73.
                    case READY_TO_SEND_R_REPORT:
                        if (type == FtxMessageType.R_SIGNAL_REPORT) {
                            completedSteps.add(QsoExchangeStep.R_REPORT);
                            phase = QsoPhase.READY_TO_SEND_RR73;
                            retryState = null;
                            action = "R-signal report received before TX; send RR73";
                        } else if (type == FtxMessageType.SIGNAL_REPORT) {
                            action = "duplicate first signal report; still send R-signal report";
                        }
                        break;
                    case READY_TO_SEND_RR73:
                        if (type == FtxMessageType.RR73) {
                            // An incoming RR73 leads to READY_TO_SEND_73, not COMPLETE; completion
                            // is confirmed through receivedRr73 while the courtesy 73 stays
                            // optional.
                            acceptReceivedRr73();
                            action = "RR73 received before RR73 TX; completion confirmed";
                        } else if (type == FtxMessageType.SEVENTY_THREE) {
                            completeFromReceived73();
                            action = "73 received before RR73 TX; QSO complete";
                        } else if (type == FtxMessageType.RRR) {
                            completedSteps.add(QsoExchangeStep.FINAL);
                            phase = QsoPhase.READY_TO_SEND_73;
                            retryState = null;
                            action = "RRR received before RR73 TX; send courtesy 73";
                        } else if (type == FtxMessageType.R_SIGNAL_REPORT) {
                            action = "duplicate R-signal report; still send RR73";
                        }
                        break;
                    case READY_TO_SEND_73:
                        if (type == FtxMessageType.RR73) {
                            acceptReceivedRr73();
                            action = "accepted RR73; completion confirmed, courtesy 73 retained";
                        } else if (type == FtxMessageType.SEVENTY_THREE) {
                            completeFromReceived73();
                            action = "accepted 73; QSO complete";
                        }
                        break;
                    // DIRECTED_GRID here means the target answered with its grid rather than a
                    // report, so the call step is settled and we send our report next.
                    case AWAITING_REPORT:
                        if (type == FtxMessageType.SIGNAL_REPORT) {
                            completedSteps.add(QsoExchangeStep.REPORT);
                            phase = QsoPhase.READY_TO_SEND_R_REPORT;
                            retryState = null;
                            action = "accepted first signal report; send R-signal report";
                        } else if (type == FtxMessageType.R_SIGNAL_REPORT) {
                            completedSteps.add(QsoExchangeStep.REPORT);
                            completedSteps.add(QsoExchangeStep.R_REPORT);
                            phase = QsoPhase.READY_TO_SEND_RR73;
                            retryState = null;
                            action = "accepted R-signal report shortcut; send RR73";
                        } else if (type == FtxMessageType.DIRECTED_GRID) {
                            completedSteps.add(QsoExchangeStep.CALL);
                            phase = QsoPhase.READY_TO_SEND_REPORT;
                            retryState = null;
                            action = "accepted directed grid/call; send signal report";
                        }
                        break;
                    case AWAITING_R_REPORT:
                        if (type == FtxMessageType.R_SIGNAL_REPORT) {
                            completedSteps.add(QsoExchangeStep.R_REPORT);
                            phase = QsoPhase.READY_TO_SEND_RR73;
                            retryState = null;
                            action = "accepted R-signal report; send RR73";
                        } else if (type == FtxMessageType.SIGNAL_REPORT) {
                            action = "duplicate first signal report; repeat our signal report";
                        }
                        break;
                    // RR73 keeps the courtesy 73 pending, RRR requires it, and 73 ends the contact
                    // with the courtesy 73 marked as not needed.
                    case AWAITING_FINAL:
                        if (type == FtxMessageType.RR73) {
                            acceptReceivedRr73();
                            action = "accepted RR73; completion confirmed, courtesy policy pending";
                        } else if (type == FtxMessageType.RRR) {
                            completedSteps.add(QsoExchangeStep.FINAL);
                            phase = QsoPhase.READY_TO_SEND_73;
                            retryState = null;
                            action = "accepted RRR; send courtesy 73";
                        } else if (type == FtxMessageType.SEVENTY_THREE) {
                            completedSteps.add(QsoExchangeStep.FINAL);
                            skipAsNotNeeded(QsoExchangeStep.COURTESY_73);
                            phase = QsoPhase.COMPLETE;
                            retryState = null;
                            action = "accepted 73; QSO complete";
                        } else if (type == FtxMessageType.R_SIGNAL_REPORT) {
                            // Repeated reports only change the audit text. The phase stays, so the
                            // armed retry keeps repeating our last message.
                            action = "duplicate R-signal report; repeat our R-signal report";
                        } else if (type == FtxMessageType.SIGNAL_REPORT) {
                            action = "repeated first signal report; repeat our R-signal report";
                        }
                        break;
                }
            }
            // Once a spot changes the phase, transitionApplied stays true for the rest of the
            // window.
            boolean phaseChanged = before != phase;
            changed |= phaseChanged;
            transitionApplied |= phaseChanged;
            if (audit.length() > 0) {
                audit.append("\n");
            }
            // Each audit line reads like "phase=AWAITING_REPORT method=… suspect=false
            // rxType=SIGNAL_REPORT rx='…' action=… result=READY_TO_SEND_R_REPORT", with the phase
            // before and after the decode.
            audit.append("phase=").append(before.name())
                 .append(" method=").append(spot.decodeMethod.name())
                 .append(" suspect=").append(spot.isSuspect())
                 .append(" rxType=").append(type.name())
                 .append(" rx='").append(spot.message).append("'")
                 .append(" action=").append(action)
                 .append(" result=").append(phase.name());
        }
        lastObservationAudit = audit.toString();
        return changed;
    }

    String lastObservationAudit() {
        return lastObservationAudit;
    }

    QsoPhase phase() {
        return phase;
    }

    SlotParity targetReceiveSlot() {
        return targetReceiveSlot;
    }

    int targetAudioFrequency() {
        return targetAudioFrequency;
    }

    /**
     * Non-positive values fall back to 1500, matching the rule used at start.
     */
    void setTargetAudioFrequency(int targetAudioFrequency) {
        this.targetAudioFrequency = targetAudioFrequency > 0 ? targetAudioFrequency : 1500;
    }

    String targetCallsign() {
        return targetCallsign;
    }

    String targetGrid() {
        return targetGrid;
    }

    String receivedReport() {
        return receivedReport;
    }

    String remoteReport() {
        return remoteReport;
    }

    boolean activatorRole() {
        return activatorRole;
    }

    boolean receivedRr73() {
        return receivedRr73;
    }

    /**
     * True as soon as RR73 arrives, even while a courtesy 73 is still offered.
     */
    boolean durableCompletionReached() {
        return phase == QsoPhase.COMPLETE || receivedRr73;
    }

    /**
     * The live step sets are passed in, but the StateSnapshot constructor copies them, so later
     * changes here do not alter the snapshot. With no retry armed, the retry fields become "",
     * null and 0.
     */
    StateSnapshot snapshot() {
        return new StateSnapshot(
                myCallsign,
                myGrid,
                targetCallsign,
                targetGrid,
                receivedReport,
                remoteReport,
                targetAudioFrequency,
                targetReceiveSlot,
                phase,
                activatorRole,
                receivedRr73,
                retryState == null ? "" : retryState.message,
                retryState == null ? null : retryState.awaitingPhase,
                retryState == null ? 0 : retryState.sentCount,
                completedSteps,
                skippedSteps);
    }

    /**
     * A null snapshot or one with an empty target clears the contact instead of restoring it.
     * Strings arrive already normalized by the snapshot constructor.
     */
    void restore(StateSnapshot snapshot) {
        if (snapshot == null || snapshot.targetCallsign.isEmpty()) {
            clear();
            return;
        }
        myCallsign = snapshot.myCallsign;
        myGrid = snapshot.myGrid;
        targetCallsign = snapshot.targetCallsign;
        targetGrid = snapshot.targetGrid;
        receivedReport = snapshot.receivedReport;
        remoteReport = snapshot.remoteReport;
        targetAudioFrequency = snapshot.targetAudioFrequency;
        targetReceiveSlot = snapshot.targetReceiveSlot;
        phase = snapshot.phase;
        activatorRole = snapshot.activatorRole;
        receivedRr73 = snapshot.receivedRr73;
        // The retry is rebuilt only when its awaiting phase was saved; without that phase the
        // retry is dropped, whatever message text was saved.
        retryState = snapshot.retryAwaitingPhase == null
                ? null
                : new RetryState(
                        snapshot.retryMessage,
                        snapshot.retryAwaitingPhase,
                        snapshot.retrySentCount);
        lastObservationAudit = "";
        completedSteps.clear();
        completedSteps.addAll(snapshot.completedSteps);
        skippedSteps.clear();
        skippedSteps.addAll(snapshot.skippedSteps);
    }

    /**
     * Limits below 1 count as 1. For example, with a limit of 3 the retry is exhausted once the
     * same message has been sent three times.
     */
    boolean retryExhausted(int retryLimit) {
        return retryState != null && retryState.sentCount >= Math.max(1, retryLimit);
    }

    int retrySentCount() {
        return retryState == null ? 0 : retryState.sentCount;
    }

    /**
     * Keeps the message and its phase, so nextMessage offers the same text again up to the full
     * limit.
     */
    void resetRetryCounter() {
        if (retryState == null) {
            return;
        }
        retryState = new RetryState(retryState.message, retryState.awaitingPhase, 0);
    }

    /**
     * For example, limit 3 with 1 send gives 2. With no retry armed it gives the whole limit, at
     * least 1.
     */
    int retryRemaining(int retryLimit) {
        return Math.max(0, Math.max(1, retryLimit) - retrySentCount());
    }

    String retryMessage() {
        return retryState == null ? "" : retryState.message;
    }

    /**
     * AWAITING phases describe the text expected from the target, with our callsign first as it
     * would be addressed. READY phases describe what we must send instead.
     */
    String expectedReceiveText() {
        if (targetCallsign.isEmpty() || myCallsign.isEmpty()) {
            return "-";
        }
        switch (phase) {
            case READY_TO_CALL:
            case AWAITING_REPORT:
                return myCallsign + " " + targetCallsign + " report";
            case READY_TO_SEND_REPORT:
                return "Send signal report";
            case READY_TO_SEND_R_REPORT:
                return "Send R-report";
            case READY_TO_SEND_RR73:
                return "Send RR73; QSO completes on TX";
            case READY_TO_SEND_73:
                return "Send 73";
            case AWAITING_R_REPORT:
                return myCallsign + " " + targetCallsign + " R-report";
            case AWAITING_FINAL:
                return myCallsign + " " + targetCallsign + " RR73/RRR/73";
            case COMPLETE:
                return "QSO complete";
            default:
                return "-";
        }
    }

    /**
     * Builds full candidate messages the target might send us next, with the likeliest reply
     * first. A report list adds 61 entries (-30 to +30). READY_TO_CALL therefore yields 122
     * entries, or 123 with a known grid, and the closing phases yield 64. IDLE and COMPLETE give
     * an empty list.
     */
    List<String> apHypotheses() {
        ArrayList<String> messages = new ArrayList<>();
        if (targetCallsign.isEmpty() || myCallsign.isEmpty()) {
            return messages;
        }
        String prefix = myCallsign + " " + targetCallsign + " ";
        switch (phase) {
            case READY_TO_CALL:
            case AWAITING_REPORT:
                addReportHypotheses(messages, prefix, false);
                addReportHypotheses(messages, prefix, true);
                if (!targetGrid.isEmpty()) {
                    messages.add(prefix + targetGrid);
                }
                break;
            case READY_TO_SEND_REPORT:
            case READY_TO_SEND_R_REPORT:
            case AWAITING_R_REPORT:
                addReportHypotheses(messages, prefix, true);
                addReportHypotheses(messages, prefix, false);
                break;
            case READY_TO_SEND_RR73:
            case READY_TO_SEND_73:
            case AWAITING_FINAL:
                messages.add(prefix + "RR73");
                messages.add(prefix + "RRR");
                messages.add(prefix + "73");
                addReportHypotheses(messages, prefix, true);
                break;
        }
        return messages;
    }

    private static void addReportHypotheses(List<String> messages, String prefix, boolean roger) {
        for (int report = -30; report <= 30; report++) {
            // "%+03d" always shows a sign and two digits: 5 becomes "+05", 0 becomes "+00" and -30
            // stays "-30".
            messages.add(prefix + (roger ? "R" : "") + String.format(Locale.US, "%+03d", report));
        }
    }

    /**
     * One item per exchange step in enum order, with the step for the current phase flagged as
     * current.
     */
    List<ExchangeItem> exchangeItems() {
        ArrayList<ExchangeItem> items = new ArrayList<>();
        QsoExchangeStep current = currentStep();
        for (QsoExchangeStep step : QsoExchangeStep.values()) {
            boolean skipped = skippedSteps.contains(step);
            boolean complete = completedSteps.contains(step) || skipped;
            items.add(new ExchangeItem(step, complete, skipped, step == current));
        }
        return items;
    }

    boolean canSkipCurrentStep() {
        return currentStep() != null;
    }

    /**
     * Marks the current step skipped, drops any retry and moves past that step. Skipping a wait
     * acts as if the reply had arrived, so AWAITING_REPORT moves to sending the roger report.
     * Returns the step's label, or "" when there is nothing to skip.
     */
    String skipCurrentStep() {
        QsoExchangeStep step = currentStep();
        if (step == null) {
            return "";
        }
        skippedSteps.add(step);
        retryState = null;
        switch (phase) {
            case READY_TO_CALL: phase = QsoPhase.AWAITING_REPORT; break;
            case READY_TO_SEND_REPORT: phase = QsoPhase.AWAITING_R_REPORT; break;
            case READY_TO_SEND_R_REPORT: phase = QsoPhase.AWAITING_FINAL; break;
            // Skipping RR73 ends the contact the same way sending it does, with the courtesy 73
            // marked not needed.
            case READY_TO_SEND_RR73:
                skipAsNotNeeded(QsoExchangeStep.COURTESY_73);
                phase = QsoPhase.COMPLETE;
                break;
            case READY_TO_SEND_73: phase = QsoPhase.COMPLETE; break;
            case AWAITING_REPORT: phase = QsoPhase.READY_TO_SEND_R_REPORT; break;
            case AWAITING_R_REPORT: phase = QsoPhase.READY_TO_SEND_RR73; break;
            case AWAITING_FINAL: phase = QsoPhase.READY_TO_SEND_73; break;
            default: return "";
        }
        return step.label;
    }

    /**
     * Multi-line status for display. Because it calls nextMessage, an exhausted retry shows "Send:
     * -".
     */
    String roadmap(int retryLimit) {
        if (targetCallsign.isEmpty()) {
            return "Tap a decoded station line to start.";
        }
        String next = nextMessage(retryLimit);
        StringBuilder builder = new StringBuilder();
        builder.append("Now: ").append(phase.label).append("\n");
        builder.append("Send: ").append(next.isEmpty() ? "-" : next).append("\n");
        builder.append("Expect: ").append(expectedReceiveText()).append("\n");
        builder.append("Remaining: ");
        switch (phase) {
            case READY_TO_CALL:
            case AWAITING_REPORT:
                builder.append("report -> R-report -> final/73");
                break;
            case READY_TO_SEND_REPORT:
            case AWAITING_R_REPORT:
                builder.append("report -> R-report -> RR73");
                break;
            case READY_TO_SEND_R_REPORT:
            case AWAITING_FINAL:
                builder.append("R-report -> final/73");
                break;
            case READY_TO_SEND_RR73:
                builder.append("RR73 (complete when sent)");
                break;
            case READY_TO_SEND_73:
                builder.append("73");
                break;
            case COMPLETE:
                builder.append("complete");
                break;
            default:
                builder.append("-");
                break;
        }
        if (retryState != null) {
            builder.append("\nRetry: ").append(retryState.sentCount).append("/").append(retryLimit);
        }
        return builder.toString();
    }

    /**
     * One-line target status, followed by the next message and retry count only when they apply.
     */
    String summary(int retryLimit) {
        if (targetCallsign.isEmpty()) {
            return "QSO: no target";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("QSO: ").append(targetCallsign)
                .append(" / ").append(phase.label)
                .append(" / listen=").append(targetReceiveSlot == null ? "?" : targetReceiveSlot.label)
                .append(" / offset=").append(targetAudioFrequency).append("Hz");
        String next = nextMessage(retryLimit);
        if (!next.isEmpty()) {
            builder.append("\nNext: ").append(next);
        }
        if (retryState != null) {
            builder.append("\nRetry: ").append(retryState.sentCount).append("/").append(retryLimit);
        }
        return builder.toString();
    }

    /**
     * Both the sender and the addressee must match, ignoring case; a decode to someone else from
     * the target, or to us from another station, is ignored.
     */
    private boolean isFromTargetToMe(DecodedSpot spot) {
        return spot != null
                && spot.callsign != null
                && spot.addressedCallsign != null
                && targetCallsign.equalsIgnoreCase(spot.callsign)
                && myCallsign.equalsIgnoreCase(spot.addressedCallsign);
    }

    /**
     * Null means no retry is armed, so the phase text is used. "" means the limit is reached,
     * which blocks any output.
     */
    private String retryMessageIfAvailable(int retryLimit) {
        if (retryState == null) {
            return null;
        }
        if (retryState.sentCount >= Math.max(1, retryLimit)) {
            return "";
        }
        return retryState.message;
    }

    /**
     * The count starts at 1 because the first transmission has already happened when this is
     * called.
     */
    private void startRetrying(String message, QsoPhase awaitingPhase) {
        retryState = new RetryState(message, awaitingPhase, 1);
    }

    /**
     * Counts only when the armed retry belongs to the same AWAITING phase, so a transmission after
     * a phase change cannot inflate an unrelated counter.
     */
    private void incrementRetry(QsoPhase awaitingPhase) {
        if (retryState == null || retryState.awaitingPhase != awaitingPhase) {
            return;
        }
        retryState = new RetryState(retryState.message, retryState.awaitingPhase, retryState.sentCount + 1);
    }

    /**
     * Cases fall through so that starting later in the exchange marks every earlier step. For
     * example, COMPLETE adds FINAL, skips the courtesy 73, then adds R_REPORT, REPORT and CALL.
     */
    private void initializeExchangeProgress(QsoPhase startingPhase) {
        switch (startingPhase) {
            case AWAITING_R_REPORT:
                completedSteps.add(QsoExchangeStep.REPORT);
                // fall through
            case READY_TO_SEND_REPORT:
                completedSteps.add(QsoExchangeStep.CALL);
                break;
            case COMPLETE:
                completedSteps.add(QsoExchangeStep.FINAL);
                skipAsNotNeeded(QsoExchangeStep.COURTESY_73);
                // fall through
            case READY_TO_SEND_RR73:
                completedSteps.add(QsoExchangeStep.R_REPORT);
                // fall through
            case READY_TO_SEND_R_REPORT:
                completedSteps.add(QsoExchangeStep.REPORT);
                // fall through
            case AWAITING_REPORT:
                completedSteps.add(QsoExchangeStep.CALL);
                break;
            // READY_TO_SEND_73 is listed separately because it needs every step before COURTESY_73
            // without falling into another case.
            case READY_TO_SEND_73:
                completedSteps.add(QsoExchangeStep.CALL);
                completedSteps.add(QsoExchangeStep.REPORT);
                completedSteps.add(QsoExchangeStep.R_REPORT);
                completedSteps.add(QsoExchangeStep.FINAL);
                break;
            default:
                break;
        }
    }

    /**
     * READY and AWAITING phases map to the step in progress; AWAITING_REPORT maps to REPORT
     * because the target's report is what is outstanding. IDLE and COMPLETE have no current step.
     */
    private QsoExchangeStep currentStep() {
        switch (phase) {
            case READY_TO_CALL: return QsoExchangeStep.CALL;
            case READY_TO_SEND_REPORT: return QsoExchangeStep.REPORT;
            case READY_TO_SEND_R_REPORT: return QsoExchangeStep.R_REPORT;
            case READY_TO_SEND_RR73:
            case AWAITING_FINAL: return QsoExchangeStep.FINAL;
            case READY_TO_SEND_73: return QsoExchangeStep.COURTESY_73;
            case AWAITING_REPORT: return QsoExchangeStep.REPORT;
            case AWAITING_R_REPORT: return QsoExchangeStep.R_REPORT;
            default: return null;
        }
    }

    /**
     * Un-skipping the courtesy 73 makes it pending again even if it had been marked not needed.
     * The caller may then send it or end with completeWithoutCourtesy.
     */
    private void acceptReceivedRr73() {
        completedSteps.add(QsoExchangeStep.FINAL);
        receivedRr73 = true;
        skippedSteps.remove(QsoExchangeStep.COURTESY_73);
        phase = QsoPhase.READY_TO_SEND_73;
        retryState = null;
    }

    /**
     * A received 73 ends the contact outright and clears any earlier RR73 confirmation flag;
     * COMPLETE alone keeps durableCompletionReached true.
     */
    private void completeFromReceived73() {
        completedSteps.add(QsoExchangeStep.FINAL);
        receivedRr73 = false;
        skipAsNotNeeded(QsoExchangeStep.COURTESY_73);
        phase = QsoPhase.COMPLETE;
        retryState = null;
    }

    /**
     * Only valid from READY_TO_SEND_73; in any other phase it returns false and changes nothing.
     */
    boolean completeWithoutCourtesy() {
        if (phase != QsoPhase.READY_TO_SEND_73) {
            return false;
        }
        skipAsNotNeeded(QsoExchangeStep.COURTESY_73);
        phase = QsoPhase.COMPLETE;
        retryState = null;
        return true;
    }

    /**
     * Keeps a step from being both completed and skipped: an already completed step is left alone.
     */
    private void skipAsNotNeeded(QsoExchangeStep step) {
        if (!completedSteps.contains(step)) {
            skippedSteps.add(step);
        }
    }

    /**
     * Rounds, then clamps to ±99 so the result always fits the sign-plus-two-digit form. For
     * example, -7.5 rounds to -7 ("-07") and 120.3 becomes "+99".
     */
    static String reportFromSnr(double snr) {
        int value = (int) Math.round(snr);
        if (value > 99) {
            value = 99;
        } else if (value < -99) {
            value = -99;
        }
        return String.format(Locale.US, "%+03d", value);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    /**
     * For example, " r-12 " becomes "R-12" after normalizing and then "-12".
     */
    private static String cleanRemoteReport(String report) {
        String normalized = normalize(report);
        return normalized.startsWith("R") ? normalized.substring(1) : normalized;
    }

    /**
     * Maps the station's last message to our reply: a report leads to a roger report, a roger
     * report leads to RR73, RR73 or RRR lead to 73, 73 is already complete, a grid leads to a
     * report, and anything else leads to a call.
     */
    private static QsoPhase startingPhaseFor(StationRecord station) {
        FtxMessageType type = station.lastMessageType;
        if (type == FtxMessageType.SEVENTY_THREE) return QsoPhase.COMPLETE;
        if (type == FtxMessageType.RR73 || type == FtxMessageType.RRR) {
            return QsoPhase.READY_TO_SEND_73;
        }
        if (type == FtxMessageType.R_SIGNAL_REPORT) return QsoPhase.READY_TO_SEND_RR73;
        if (type == FtxMessageType.SIGNAL_REPORT) return QsoPhase.READY_TO_SEND_R_REPORT;
        if (type == FtxMessageType.DIRECTED_GRID) return QsoPhase.READY_TO_SEND_REPORT;
        return QsoPhase.READY_TO_CALL;
    }

    /**
     * The activator never starts by calling; a station with no exchange message yet is answered
     * directly with a signal report.
     */
    private static QsoPhase activatorStartingPhaseFor(StationRecord station) {
        QsoPhase inferred = startingPhaseFor(station);
        return inferred == QsoPhase.READY_TO_CALL
                ? QsoPhase.READY_TO_SEND_REPORT
                : inferred;
    }

    /**
     * Immutable; every count change replaces the whole object.
     */
    private static final class RetryState {
        final String message;
        final QsoPhase awaitingPhase;
        final int sentCount;

        RetryState(String message, QsoPhase awaitingPhase, int sentCount) {
            this.message = message;
            this.awaitingPhase = awaitingPhase;
            this.sentCount = sentCount;
        }
    }

    /**
     * Display row for one exchange step. A skipped step also has complete set to true.
     */
    static final class ExchangeItem {
        final QsoExchangeStep step;
        final boolean complete;
        final boolean skipped;
        final boolean current;

        ExchangeItem(QsoExchangeStep step, boolean complete, boolean skipped, boolean current) {
            this.step = step;
            this.complete = complete;
            this.skipped = skipped;
            this.current = current;
        }
    }

    /**
     * Persisted form of the controller. The constructor normalizes callsigns, grid and report
     * strings, defaults a non-positive frequency to 1500, a null phase to IDLE and a negative
     * retry count to 0, and copies both step sets.
     */
    static final class StateSnapshot {
        final String myCallsign;
        final String myGrid;
        final String targetCallsign;
        final String targetGrid;
        final String receivedReport;
        final String remoteReport;
        final int targetAudioFrequency;
        final SlotParity targetReceiveSlot;
        final QsoPhase phase;
        final boolean activatorRole;
        final boolean receivedRr73;
        final String retryMessage;
        final QsoPhase retryAwaitingPhase;
        final int retrySentCount;
        final EnumSet<QsoExchangeStep> completedSteps;
        final EnumSet<QsoExchangeStep> skippedSteps;

        StateSnapshot(
                String myCallsign,
                String myGrid,
                String targetCallsign,
                String targetGrid,
                String receivedReport,
                String remoteReport,
                int targetAudioFrequency,
                SlotParity targetReceiveSlot,
                QsoPhase phase,
                boolean activatorRole,
                boolean receivedRr73,
                String retryMessage,
                QsoPhase retryAwaitingPhase,
                int retrySentCount,
                EnumSet<QsoExchangeStep> completedSteps,
                EnumSet<QsoExchangeStep> skippedSteps) {
            this.myCallsign = normalize(myCallsign);
            this.myGrid = normalize(myGrid);
            this.targetCallsign = normalize(targetCallsign);
            this.targetGrid = normalize(targetGrid);
            this.receivedReport = normalize(receivedReport);
            this.remoteReport = normalize(remoteReport);
            this.targetAudioFrequency = targetAudioFrequency > 0 ? targetAudioFrequency : 1500;
            this.targetReceiveSlot = targetReceiveSlot;
            this.phase = phase == null ? QsoPhase.IDLE : phase;
            this.activatorRole = activatorRole;
            this.receivedRr73 = receivedRr73;
            // The retry text is only null-checked, not upper-cased, so it is kept exactly as it
            // was sent.
            this.retryMessage = retryMessage == null ? "" : retryMessage;
            this.retryAwaitingPhase = retryAwaitingPhase;
            this.retrySentCount = Math.max(0, retrySentCount);
            this.completedSteps = completedSteps == null
                    ? EnumSet.noneOf(QsoExchangeStep.class)
                    : EnumSet.copyOf(completedSteps);
            this.skippedSteps = skippedSteps == null
                    ? EnumSet.noneOf(QsoExchangeStep.class)
                    : EnumSet.copyOf(skippedSteps);
        }
    }
}
