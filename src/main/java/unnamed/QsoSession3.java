/*
 * Tracks a single radio contact with one other station, from calling through the signal-report
 * exchange to the closing RR73, RRR or 73. Each receive window enters through processDecodes. It
 * matches decodes sent from theirCall to myCall and moves state at most once per window.
 * nextMessage builds the text to transmit from the state, and onTransmitted advances the state
 * once that text has gone out. pending holds the last message awaiting an answer, with its attempt
 * count for retries, while sentTypes and pendingTypes record which exchange fields were sent and
 * which are still owed. snapshot and restore copy the whole session to and from an
 * OperatorProfile, which queueMessage uses to roll back a failed selection.
 */
package unnamed;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;

public final class QsoSession3 {
    /**
     * Set to the opposite of the slot the station was heard in; summarize prints its label, or "?"
     * when null.
     */
    public OperatorId listenBand;
    /**
     * Set from the directedCq flag of startQso; when they called us, it makes hasReceivedReport
     * true even without a parsed report.
     */
    public boolean operatorCalledCq;
    /**
     * Holds a grid locator only when ActivationUtils.isValidGridLocator accepts it, otherwise
     * stays empty.
     */
    public String cqGrid = "";
    public String theirGrid = "";
    public String theirCall = "";
    public String myCall = "";
    public String contestId = "";
    /**
     * The report we send, formatted from the latest SNR by applySnr and placed after the two calls
     * by nextMessage.
     */
    public String sentReport = "";
    /**
     * The report the other station gave us, kept with any leading R removed; isFinished waits on
     * hasReceivedReport only while this is non-empty.
     */
    public String theirReport = "";
    public QsoState state = QsoState.IDLE;
    public CallDirection callDirection = CallDirection.WE_CALLED_THEM;
    /**
     * Set by finishQso, or at startQso when the opening message was RR73; it lets isFinished
     * succeed before the state reaches COMPLETE.
     */
    public boolean finalSent;
    /**
     * The last transmitted message awaiting an answer, with the state it expects and its attempt
     * count; nextMessage repeats it until the attempts reach the retry limit, and every state jump
     * clears it so a fresh message is built.
     */
    public StatusRecord2 pending;
    /**
     * Replaced on every processDecodes call with one audit line per matching decode, or empty when
     * none matched.
     */
    public String stateNote = "";
    /**
     * Exchange fields sent or treated as sent; scheduleType checks this set so that a field
     * already sent is never added to pendingTypes.
     */
    public final EnumSet<ExchangeField> sentTypes = EnumSet.noneOf(ExchangeField.class);
    public final EnumSet<ExchangeField> pendingTypes = EnumSet.noneOf(ExchangeField.class);
    /**
     * A message chosen by the operator; while non-empty, nextMessage returns it, processDecodes
     * does not advance state, and handleReply and markGridAcknowledged do nothing.
     */
    public String selectedMessage = "";
    public GridAckState gridState = GridAckState.NONE;
    /**
     * Long.MIN_VALUE marks that nothing has been seen yet, so the first time compared against it
     * always passes the >= checks.
     */
    public long lastDecodeTime = Long.MIN_VALUE;
    public long latestSignalTime = Long.MIN_VALUE;
    public long latestReportTime = Long.MIN_VALUE;
    public String myGrid = "";
    /**
     * Filled from a three-word report message passed to onTransmitted or handleReply;
     * hasReceivedReport tests whether it is empty.
     */
    public String receivedReport = "";
    /**
     * Audio offset in Hz; 1500 is the value used whenever no positive offset is known.
     */
    public int offsetHz = 1500;

    /**
     * Appends 61 messages, one for each report from -30 to +30; "%+03d" gives a sign and two
     * digits, so -5 becomes "-05" and 0 becomes "+00", and r inserts R before the sign, giving
     * "R-05".
     */
    public static void addReports(ArrayList<String> o, String p, boolean r) {
        for (int v = -30; v <= 30; v++) o.add(p + (r ? "R" : "") + String.format(Locale.US, "%+03d", v));
    }

    /**
     * && binds tighter than ||, so a closing message (RRR, RR73 or 73) opens a contact only when
     * it also carries a signal report; every other mode opens one.
     */
    public static boolean isOpeningMessage(RadioQso r) {
        return r != null
                && (r.mode != MessageType.RRR
                && r.mode != MessageType.RR73
                && r.mode != MessageType.SEVENTY_THREE
                || r.hasSignalReport);
    }

    /**
     * A station that a QSO can be started with from its last message: it has a callsign and that
     * message can open a QSO (see isOpeningMessage).
     */
    public static boolean isValid(RadioQso r) {
        return r != null && !normalize(r.callsign).isEmpty() && isOpeningMessage(r);
    }

    /**
     * Null becomes the empty string; Locale.US keeps the upper-casing independent of the default
     * locale, which would otherwise map letters such as i differently in some languages.
     */
    public static String normalize(String c) {
        return c == null ? "" : c.trim().toUpperCase(Locale.US);
    }

    /**
     * Runs of whitespace collapse to one space and case is ignored, so " them  me +05" equals
     * "THEM ME +05"; two null or blank texts never count as the same.
     */
    public static boolean sameMessage(String a, String b) {
        String x = a == null ? "" : a.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US);
        String y = b == null ? "" : b.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US);
        return !x.isEmpty() && x.equals(y);
    }

    /**
     * Maps the last message heard to our next step: 73 ends the contact, RR73 or RRR calls for a
     * 73, an R-report calls for RR73, a plain report calls for an R-report, any other directed
     * message calls for a report, and anything else means we call.
     */
    public static QsoState nextState(RadioQso r) {
        return r.mode == MessageType.SEVENTY_THREE ? QsoState.COMPLETE : r.mode == MessageType.RR73 || r.mode == MessageType.RRR ? QsoState.READY_TO_SEND_73 : r.mode == MessageType.R_SIGNAL_REPORT ? QsoState.READY_TO_SEND_RR73 : r.mode == MessageType.SIGNAL_REPORT ? QsoState.READY_TO_SEND_R_REPORT : r.mode.isDirected() ? QsoState.READY_TO_SEND_REPORT : QsoState.READY_TO_CALL;
    }

    /**
     * Accepts exactly three words whose third is an optional R followed by a sign and two digits:
     * "THEM ME R-07" gives "-07", while "THEM ME RR73" loses its R to become "R73", fails the
     * pattern and gives "".
     */
    public static String parseReport(String p) {
        String[] s = p.trim().toUpperCase(Locale.US).split("\\s+");
        if (s.length != 3) return "";
        String r = s[2].startsWith("R") ? s[2].substring(1) : s[2];
        return r.matches("[+-]\\d{2}") ? r : "";
    }

    /**
     * Besides setting sentReport, this rewrites a pending three-word report message so that a
     * retry carries the newer report, keeping its R prefix, expected state and attempt count;
     * "THEM ME R-10" with a new report becomes "THEM ME R" followed by that report.
     */
    public final void applySnr(double snr) {
        sentReport = AdifLotwUtils.formatSignedOffset(snr);
        if (pending != null) {
            String[] p = pending.message.trim().toUpperCase(Locale.US).split("\\s+");
            if (p.length == 3 && p[2].matches("R?[+-]\\d{2}")) {
                String r = p[2].startsWith("R") ? "R" : "";
                pending = new StatusRecord2(p[0] + " " + p[1] + " " + r + sentReport, pending.expectedState, pending.attempts, 1);
            }
        }
    }

    /**
     * Skips reports stamped earlier than the last one applied, so decodes processed out of order
     * cannot overwrite a newer report; an equal time is still applied.
     */
    public final void updateReport(double snr, long reportTime) {
        if (reportTime < lastDecodeTime) return;
        lastDecodeTime = reportTime;
        applySnr(snr);
    }

    /**
     * The latest signal of the other station: its SNR becomes the report we send, and a known
     * audio offset is followed as processDecodes does.
     */
    public final void updateReception(double snr, int audioOffsetHz) {
        applySnr(snr);
        // A zero or negative offset means unknown and leaves the previous offset in place.
        if (audioOffsetHz > 0) offsetHz = audioOffsetHz;
    }

    /**
     * Counts the final as sent and drops any owed courtesy 73, then moves to READY_TO_SEND_73;
     * clearing pending makes nextMessage build the 73 fresh.
     */
    public final void finishQso() {
        sentTypes.add(ExchangeField.FINAL);
        finalSent = true;
        pendingTypes.remove(ExchangeField.COURTESY_73);
        state = QsoState.READY_TO_SEND_73;
        pending = null;
    }

    public final boolean handleReply(String t, MessageType m) {
        // Applies only to text shaped like our own outgoing messages ("theirCall myCall ..."), and
        // only in an active state with no operator selection waiting.
        if (state == QsoState.IDLE || state == QsoState.COMPLETE || !selectedMessage.isEmpty() || !t.startsWith(theirCall + " " + myCall + " ")) return false;
        String r = parseReport(t);
        if (r.isEmpty()) return false;
        receivedReport = r;
        sentTypes.add(ExchangeField.REPORT);
        QsoState n = state;
        // If we owe an R-report and the reply is one, the exchange skips ahead to RR73, unless our
        // grid must still be sent first.
        if (n == QsoState.READY_TO_SEND_R_REPORT && m == MessageType.R_SIGNAL_REPORT && gridState != GridAckState.NEEDS_OWN_GRID) {
            sentTypes.add(ExchangeField.R_REPORT);
            n = QsoState.READY_TO_SEND_RR73;
            state = n;
            pending = null;
        }
        // From RR73 onward, or while our grid is still owed, the report is recorded and nothing is
        // treated as transmitted.
        if (gridState == GridAckState.NEEDS_OWN_GRID || n != QsoState.READY_TO_CALL && n != QsoState.AWAITING_REPORT && n != QsoState.READY_TO_SEND_REPORT && n != QsoState.AWAITING_R_REPORT) return true;
        // The attempt count carries over only when the same R-report stage is being repeated:
        // pending attempts of 2 become 3, while from any earlier state the count starts again at
        // 1.
        int c = n == QsoState.AWAITING_R_REPORT && pending != null ? pending.attempts : 0;
        // Forcing READY_TO_SEND_REPORT makes onTransmitted record the report as sent and move to
        // AWAITING_R_REPORT; the pending record it builds is then replaced with the carried-over
        // count.
        state = QsoState.READY_TO_SEND_REPORT;
        onTransmitted(t);
        pending = new StatusRecord2(t, QsoState.AWAITING_R_REPORT, c + 1, 1);
        return true;
    }

    /**
     * Lists messages with myCall first and theirCall second, the reverse of nextMessage's order.
     * Early states list plain reports before R-reports (122 entries, plus the grid when known),
     * middle states list R-reports first, and late states put RR73, RRR and 73 ahead of the 61
     * R-reports; any state not listed in the switch returns an empty list.
     */
    public final ArrayList<String> getCandidateMessages() {
        ArrayList<String> out = new ArrayList<>();
        if (theirCall.isEmpty() || myCall.isEmpty()) return out;
        String p = myCall + " " + theirCall + " ";
        switch (state) {
            case READY_TO_CALL, AWAITING_REPORT -> {
                addReports(out, p, false);
                addReports(out, p, true);
                if (!theirGrid.isEmpty()) out.add(p + theirGrid);
            }
            case READY_TO_SEND_REPORT, AWAITING_R_REPORT, READY_TO_SEND_R_REPORT -> {
                addReports(out, p, true);
                addReports(out, p, false);
            }
            case AWAITING_FINAL, READY_TO_SEND_RR73, READY_TO_SEND_73 -> {
                out.add(p + "RR73");
                out.add(p + "RRR");
                out.add(p + "73");
                addReports(out, p, true);
            }
            case IDLE, COMPLETE -> {
            }
        }
        return out;
    }

    /**
     * Clears everything about the other station and the exchange, but keeps myCall and myGrid so
     * the next contact can start at once.
     */
    public final void reset() {
        operatorCalledCq = false;
        gridState = GridAckState.NONE;
        selectedMessage = "";
        theirCall = "";
        theirGrid = "";
        cqGrid = "";
        contestId = "";
        latestReportTime = lastDecodeTime = latestSignalTime = Long.MIN_VALUE;
        sentReport = "";
        theirReport = "";
        receivedReport = "";
        offsetHz = 1500;
        listenBand = null;
        state = QsoState.IDLE;
        callDirection = CallDirection.WE_CALLED_THEM;
        finalSent = false;
        pending = null;
        stateNote = "";
        sentTypes.clear();
        pendingTypes.clear();
    }

    /**
     * The contact counts as finished once it is complete or our final is out, but if they gave us
     * a report we must also hold one for them.
     */
    public final boolean isFinished() {
        return (state == QsoState.COMPLETE || finalSent)
                && (theirReport.isEmpty() || hasReceivedReport());
    }

    public final String describeState() {
        // Both calls are needed for any description; without them this returns "-" whatever the
        // state.
        if (theirCall.isEmpty() || myCall.isEmpty()) return "-";
        return switch (state) {
            case IDLE -> "-";
            case READY_TO_CALL -> CodeUtils.appendTwo(new StringBuilder().append(myCall).append(" "), theirCall, " report");
            case READY_TO_SEND_REPORT -> "Send signal report";
            case AWAITING_REPORT -> CodeUtils.appendTwo(new StringBuilder().append(myCall).append(" "), theirCall, " report");
            case READY_TO_SEND_R_REPORT -> "Send R-report";
            case AWAITING_R_REPORT -> CodeUtils.appendTwo(new StringBuilder().append(myCall).append(" "), theirCall, " R-report");
            case READY_TO_SEND_RR73 -> "Send RR73; QSO completes on TX";
            case READY_TO_SEND_73 -> "Send 73";
            case AWAITING_FINAL -> CodeUtils.appendTwo(new StringBuilder().append(myCall).append(" "), theirCall, " RR73/RRR/73");
            case COMPLETE -> "QSO complete";
            case SUSPENDED -> "QSO suspended";
        };
    }

    public final boolean isActive() {
        return !theirCall.isEmpty() && state != QsoState.IDLE && state != QsoState.COMPLETE;
    }

    /**
     * Counts another attempt only when pending still waits for state s; otherwise pending is left
     * unchanged.
     */
    public final void bumpRetry(QsoState s) {
        if (pending != null && pending.expectedState == s) pending = new StatusRecord2(pending.message, pending.expectedState, pending.attempts + 1, 1);
    }

    public final void onTransmitted(String t) {
        // Ignores blank text, and while an operator selection waits, any text other than that
        // selection; the selection is consumed once it is sent.
        if (t == null || t.trim().isEmpty() || !selectedMessage.isEmpty() && !sameMessage(t, selectedMessage)) return;
        selectedMessage = "";
        String r = parseReport(t);
        if (!r.isEmpty()) receivedReport = r;
        switch (state) {
            case READY_TO_CALL -> {
                sentTypes.add(ExchangeField.CALL);
                // If their grid acknowledgement has already arrived, our grid completes that step,
                // so we wait for the final and still owe the report and R-report; otherwise we
                // wait for their report.
                boolean original = gridState == GridAckState.NEEDS_OWN_GRID || gridState == GridAckState.ACKNOWLEDGED;
                gridState = original ? GridAckState.ACKNOWLEDGED : GridAckState.OWN_GRID_SENT;
                if (original) {
                    scheduleType(ExchangeField.REPORT);
                    scheduleType(ExchangeField.R_REPORT);
                }
                QsoState n = original ? QsoState.AWAITING_FINAL : QsoState.AWAITING_REPORT;
                state = n;
                pending = new StatusRecord2(t, n, 1, 1);
            }
            case READY_TO_SEND_REPORT -> {
                sentTypes.add(ExchangeField.REPORT);
                QsoState n = QsoState.AWAITING_R_REPORT;
                pending = new StatusRecord2(t, n, 1, 1);
                state = n;
            }
            case READY_TO_SEND_R_REPORT -> {
                sentTypes.add(ExchangeField.R_REPORT);
                QsoState n = QsoState.AWAITING_FINAL;
                pending = new StatusRecord2(t, n, 1, 1);
                state = n;
            }
            case READY_TO_SEND_RR73 -> {
                sentTypes.add(ExchangeField.FINAL);
                scheduleType(ExchangeField.COURTESY_73);
                state = QsoState.COMPLETE;
                pending = null;
            }
            case READY_TO_SEND_73 -> {
                sentTypes.add(ExchangeField.COURTESY_73);
                state = QsoState.COMPLETE;
                pending = null;
            }
            // In the waiting states a transmission is a repeat, so it only adds an attempt to the
            // matching pending record.
            case AWAITING_REPORT -> bumpRetry(QsoState.AWAITING_REPORT);
            case AWAITING_R_REPORT -> bumpRetry(QsoState.AWAITING_R_REPORT);
            case AWAITING_FINAL -> bumpRetry(QsoState.AWAITING_FINAL);
            case COMPLETE, IDLE -> {
            }
        }
    }

    /**
     * Priority order: the operator selection, then the pending message until its attempts reach
     * max(1, maxRetries), and only without pending a message built from the state. With maxRetries
     * 3, attempts 1 and 2 repeat and 3 gives ""; with 0 or 1, a fresh pending record at 1 attempt
     * already gives "".
     */
    public final String nextMessage(int maxRetries) {
        if (!selectedMessage.isEmpty()) return selectedMessage;
        // null means no pending message, so control falls through to the state-built text; ""
        // means the retry limit stops transmission.
        String m = pending != null && pending.attempts >= Math.max(1, maxRetries) ? "" : pending == null ? null : pending.message;
        if (m != null) return m;
        return switch (state) {
            // Each built message is "theirCall myCall payload", and it is empty when a needed part
            // such as a call, our grid or sentReport is missing.
            case READY_TO_CALL -> myCall.isEmpty() || myGrid.isEmpty() || theirCall.isEmpty() ? "" : theirCall + " " + myCall + " " + myGrid;
            case READY_TO_SEND_REPORT -> myCall.isEmpty() || theirCall.isEmpty() || sentReport.isEmpty() ? "" : theirCall + " " + myCall + " " + sentReport;
            case READY_TO_SEND_R_REPORT -> myCall.isEmpty() || theirCall.isEmpty() || sentReport.isEmpty() ? "" : theirCall + " " + myCall + " R" + sentReport;
            case READY_TO_SEND_RR73 -> myCall.isEmpty() || theirCall.isEmpty() ? "" : theirCall + " " + myCall + " RR73";
            case READY_TO_SEND_73 -> myCall.isEmpty() || theirCall.isEmpty() ? "" : theirCall + " " + myCall + " 73";
            default -> "";
        };
    }

    /**
     * Returns true when any decode in the window changed the state; the open flag chooses which of
     * the two callsign comparisons is used.
     */
    public final boolean processDecodes(SpotWindow w, boolean open) {
        if (w == null || theirCall.isEmpty() || myCall.isEmpty()) return false;
        boolean c = false, attempted = false;
        StringBuilder audit = new StringBuilder();
        for (Candidate d : w.spots) {
            boolean low = d.isActionable();
            double f = d.secondaryScore;
            long t = d.timestamp;
            String m = d.note, target = d.target, grid = d.grid;
            OperatorId src = d.source;
            int off = d.retries;
            // Only decodes for which isActionable is false are processed.
            if (!low) {
                // Any decode from their station refreshes our report, even one sent to someone
                // else; its time is the timestamp minus secondaryScore seconds in ms, so 60000 and
                // 1.2 give 58800.
                if (m != null && (open ? Rr73Message.isSameCall(theirCall, m) : BelletoUtils.callsignsMatch(theirCall, m))) updateReport(d.snr, t - Math.round(f * 1000));
                // Everything below needs a decode sent from their call to ours.
                if (m == null || target == null || !(open ? Rr73Message.isSameCall(theirCall, m) : BelletoUtils.callsignsMatch(theirCall, m)) || !(open ? Rr73Message.isSameCall(myCall, target) : BelletoUtils.callsignsMatch(myCall, target))) {
                    continue;
                }
                long signalTime = t - Math.round(d.secondaryScore * 1000);
                // Only the newest signal, ties included, moves the audio offset and the listening
                // slot.
                if (signalTime >= latestSignalTime) {
                    latestSignalTime = signalTime;
                    if (off > 0) offsetHz = off;
                    // The station is answered in the slot after the one it was heard in.
                    if (src != null) listenBand = src.opposite();
                }
                MessageType type = MessageType.classify(d);
                if (type == MessageType.SIGNAL_REPORT || type == MessageType.R_SIGNAL_REPORT) {
                    String yourReport = normalize(d.label);
                    if (yourReport.startsWith("R")) yourReport = yourReport.substring(1);
                    // Their report is taken without its R prefix, and only from a decode at least
                    // as new as the last report accepted.
                    if (!yourReport.isEmpty() && signalTime >= latestReportTime) {
                        theirReport = yourReport;
                        latestReportTime = signalTime;
                    }
                }
                if (type == MessageType.R_GRID && isActive()) {
                    theirGrid = normalize(grid);
                    // A grid acknowledgement after ours was sent becomes ACKNOWLEDGED; one that
                    // arrives first means our grid is still owed.
                    gridState = gridState == GridAckState.OWN_GRID_SENT || gridState == GridAckState.ACKNOWLEDGED ? GridAckState.ACKNOWLEDGED : GridAckState.NEEDS_OWN_GRID;
                }
                if ((type.isDirected() || type == MessageType.R_GRID) && isActive()) {
                    String g = normalize(grid);
                    // Invalid locators are dropped, so cqGrid changes only to a valid grid.
                    if (!ActivationUtils.isValidGridLocator(g)) g = "";
                    if (!g.isEmpty()) cqGrid = g;
                }
                QsoState before = state;
                String result = "ignored: not meaningful in " + state.label;
                if (!selectedMessage.isEmpty()) result = "retained: operator-selected message awaits transmission";
                // Only the first decode that changes the state within one receive window is applied.
                else if (attempted) result = "deferred: another decode already advanced this RX window";
                else {
                    // An acknowledged grid jumps to RR73 and a not-yet-acknowledged one back to
                    // calling, except once we are ready to send 73; report and R-report become
                    // owed, and pending is cleared only on a real change.
                    if (type == MessageType.R_GRID && isActive() && state != QsoState.READY_TO_SEND_73) {
                        scheduleType(ExchangeField.REPORT);
                        scheduleType(ExchangeField.R_REPORT);
                        QsoState n = gridState == GridAckState.ACKNOWLEDGED ? QsoState.READY_TO_SEND_RR73 : QsoState.READY_TO_CALL;
                        if (state != n) {
                            state = n;
                            pending = null;
                        }
                        result = "accepted acknowledged grid; " + (n == QsoState.READY_TO_SEND_RR73 ? "send RR73" : "send our grid first");
                    } else switch (state) {
                        case AWAITING_REPORT -> {
                            if (type == MessageType.SIGNAL_REPORT) {
                                sentTypes.add(ExchangeField.REPORT);
                                state = QsoState.READY_TO_SEND_R_REPORT;
                                pending = null;
                                result = "accepted first signal report; send R-signal report";
                            } else if (type == MessageType.R_SIGNAL_REPORT) {
                                sentTypes.add(ExchangeField.REPORT);
                                // Their R-report lets us skip ahead to RR73 only when we already
                                // hold a report for them; otherwise our own R-report goes first.
                                if (hasReceivedReport()) sentTypes.add(ExchangeField.R_REPORT);
                                state = !hasReceivedReport() ? QsoState.READY_TO_SEND_R_REPORT : QsoState.READY_TO_SEND_RR73;
                                pending = null;
                                result = !hasReceivedReport() ? "accepted R-signal report; send our R-signal report first" : "accepted R-signal report shortcut; send RR73";
                            } else if (type.isDirected()) {
                                sentTypes.add(ExchangeField.CALL);
                                state = QsoState.READY_TO_SEND_REPORT;
                                pending = null;
                                result = "accepted directed grid/call; send signal report";
                            }
                        }
                        case READY_TO_SEND_REPORT -> {
                            if (type == MessageType.R_SIGNAL_REPORT) {
                                sentTypes.add(ExchangeField.REPORT);
                                if (hasReceivedReport()) sentTypes.add(ExchangeField.R_REPORT);
                                state = !hasReceivedReport() ? QsoState.READY_TO_SEND_R_REPORT : QsoState.READY_TO_SEND_RR73;
                                pending = null;
                                result = !hasReceivedReport() ? "new R-signal report; send our R-signal report first" : "new R-signal report superseded pending report; send RR73";
                            } else if (type == MessageType.SIGNAL_REPORT) {
                                // Their plain report replaces our pending report only when they
                                // called us; when we called them, our report still goes first.
                                if (callDirection.isTheyCalledUs()) {
                                    sentTypes.add(ExchangeField.REPORT);
                                    state = QsoState.READY_TO_SEND_R_REPORT;
                                    pending = null;
                                    result = "accepted signal-report shortcut; send R-signal report";
                                } else result = "signal report noted; still send our signal report";
                            }
                        }
                        case READY_TO_SEND_R_REPORT -> {
                            if (type == MessageType.R_SIGNAL_REPORT && hasReceivedReport()) {
                                sentTypes.add(ExchangeField.R_REPORT);
                                state = QsoState.READY_TO_SEND_RR73;
                                pending = null;
                                result = "R-signal report received before TX; send RR73";
                            } else if (type == MessageType.SIGNAL_REPORT) result = "duplicate first signal report; still send R-signal report";
                        }
                        case AWAITING_FINAL -> {
                            if (type == MessageType.RR73) {
                                finishQso();
                                result = "accepted RR73; completion confirmed, courtesy policy pending";
                            } else if (type == MessageType.RRR) {
                                sentTypes.add(ExchangeField.FINAL);
                                state = QsoState.READY_TO_SEND_73;
                                pending = null;
                                result = "accepted RRR; send courtesy 73";
                            } else if (type == MessageType.SEVENTY_THREE) {
                                sentTypes.add(ExchangeField.FINAL);
                                scheduleType(ExchangeField.COURTESY_73);
                                state = QsoState.COMPLETE;
                                pending = null;
                                result = "accepted 73; QSO complete";
                            } else if (type == MessageType.R_SIGNAL_REPORT) {
                                state = QsoState.READY_TO_SEND_RR73;
                                pending = null;
                                result = "accepted matching R-signal-report stage; send RR73";
                            } else if (type == MessageType.SIGNAL_REPORT) result = "repeated first signal report; repeat our R-signal report";
                        }
                        case READY_TO_SEND_73 -> {
                            if (type == MessageType.RR73) {
                                finishQso();
                                result = "accepted RR73; completion confirmed, courtesy 73 retained";
                            } else if (type == MessageType.SEVENTY_THREE) {
                                sentTypes.add(ExchangeField.FINAL);
                                // A 73 heard before our final finishes the contact at once, with
                                // finalSent false because no final of ours was transmitted.
                                finalSent = false;
                                scheduleType(ExchangeField.COURTESY_73);
                                state = QsoState.COMPLETE;
                                pending = null;
                                result = "accepted 73; QSO complete";
                            }
                        }
                        case READY_TO_SEND_RR73 -> {
                            if (type == MessageType.RR73) {
                                finishQso();
                                result = "RR73 received before RR73 TX; completion confirmed";
                            } else if (type == MessageType.SEVENTY_THREE) {
                                sentTypes.add(ExchangeField.FINAL);
                                finalSent = false;
                                scheduleType(ExchangeField.COURTESY_73);
                                state = QsoState.COMPLETE;
                                pending = null;
                                result = "73 received before RR73 TX; QSO complete";
                            } else if (type == MessageType.RRR) {
                                sentTypes.add(ExchangeField.FINAL);
                                state = QsoState.READY_TO_SEND_73;
                                pending = null;
                                result = "RRR received before RR73 TX; send courtesy 73";
                            } else if (type == MessageType.R_SIGNAL_REPORT) result = "duplicate R-signal report; still send RR73";
                        }
                        case AWAITING_R_REPORT -> {
                            if (type == MessageType.R_SIGNAL_REPORT) {
                                sentTypes.add(ExchangeField.R_REPORT);
                                state = QsoState.READY_TO_SEND_RR73;
                                pending = null;
                                result = "accepted R-signal report; send RR73";
                            } else if (type == MessageType.SIGNAL_REPORT) {
                                state = QsoState.READY_TO_SEND_R_REPORT;
                                pending = null;
                                result = "accepted matching signal-report stage; send R-signal report";
                            }
                        }
                        case READY_TO_CALL, COMPLETE, IDLE -> {
                        }
                    }
                }
                // attempted becomes true only when a decode changes the state, so decodes that
                // change nothing do not block later ones in the same window.
                boolean changed = before != state;
                c |= changed;
                attempted |= changed;
                // One audit line per decode addressed to us by the target station.
                if (audit.length() > 0) audit.append("\n");
                audit.append("phase=").append(before.name())
                        .append(" method=").append(d.method.name())
                        .append(" suspect=").append(d.isActionable())
                        .append(" rxType=").append(type.name())
                        .append(" rx='").append(d.text).append("'")
                        .append(" action=").append(result)
                        .append(" result=").append(state.name());
            }
        }
        // The note is replaced, not appended, so it describes only this window.
        stateNote = audit.toString();
        return c;
    }

    public final boolean hasReceivedReport() {
        // When they answered the operator's directed CQ, the exchange counts as having a report
        // even if none was parsed.
        return !receivedReport.isEmpty() || callDirection.isTheyCalledUs() && operatorCalledCq;
    }

    public final void restore(OperatorProfile b) {
        // A profile without their call cannot hold a contact, so the session is cleared instead.
        if (b == null || b.thirdLine.isEmpty()) {
            reset();
            return;
        }
        myCall = b.firstLine;
        myGrid = b.secondLine;
        theirCall = b.thirdLine;
        theirGrid = b.fourthLine;
        cqGrid = b.footer;
        contestId = b.localeCode;
        lastDecodeTime = b.startedAt;
        latestSignalTime = b.updatedAt;
        latestReportTime = b.expiresAt;
        sentReport = b.fifthLine;
        theirReport = b.sixthLine;
        receivedReport = b.seventhLine;
        operatorCalledCq = b.verbose;
        offsetHz = b.maxLength;
        listenBand = b.channel;
        state = b.status;
        selectedMessage = b.note;
        gridState = b.fallbackStatus;
        callDirection = b.initiative;
        finalSent = b.paused;
        // pending is rebuilt from the three flattened fields snapshot writes, and only when an
        // expected state was saved.
        pending = b.fallbackKind == null ? null : new StatusRecord2(b.label, b.fallbackKind, b.retries, 1);
        stateNote = "";
        // The two sets are final, so their contents are replaced in place.
        sentTypes.clear();
        sentTypes.addAll(b.flagsA);
        pendingTypes.clear();
        pendingTypes.addAll(b.flagsB);
    }

    /**
     * Either answers their grid acknowledgement, counting our call as sent, or, when we owe an
     * R-report and already know theirs, skips ahead to RR73; in every other case nothing changes.
     */
    public final void markGridAcknowledged() {
        if (!selectedMessage.isEmpty()) return;
        if (gridState == GridAckState.NEEDS_OWN_GRID) {
            gridState = GridAckState.ACKNOWLEDGED;
            sentTypes.add(ExchangeField.CALL);
        } else if (state != QsoState.READY_TO_SEND_R_REPORT || theirReport.isEmpty()) return;
        state = QsoState.READY_TO_SEND_RR73;
        pending = null;
    }

    public final boolean queueMessage(ExchangeField t) {
        if (t == null || !isActive()) return false;
        // Each exchange field maps to the state that sends it.
        QsoState n = switch (t) {
            case CALL -> QsoState.READY_TO_CALL;
            case REPORT -> QsoState.READY_TO_SEND_REPORT;
            case R_REPORT -> QsoState.READY_TO_SEND_R_REPORT;
            case FINAL -> QsoState.READY_TO_SEND_RR73;
            case COURTESY_73 -> QsoState.READY_TO_SEND_73;
        };
        // The snapshot lets a failed selection put back every field, including state and pending.
        OperatorProfile b = snapshot();
        selectedMessage = "";
        pending = null;
        state = n;
        // With pending cleared, nextMessage builds from the new state; a retry limit of 1 cannot
        // matter because no pending message remains.
        String m = nextMessage(1);
        // An empty result means a needed part such as sentReport or myGrid is missing, so the
        // session is restored and nothing is queued.
        if (m.isEmpty()) {
            restore(b);
            return false;
        }
        selectedMessage = m;
        pendingTypes.remove(t);
        return true;
    }

    // Marks a message type as still owed unless it was already sent.
    public final void scheduleType(ExchangeField type) {
        if (!sentTypes.contains(type)) {
            pendingTypes.add(type);
        }
    }

    /**
     * pending is flattened into its message, its expected state (null when there is none) and its
     * attempts (0 when there is none); restore rebuilds it only when the expected state is
     * non-null.
     */
    public final OperatorProfile snapshot() {
        return new OperatorProfile(myCall, myGrid, theirCall, theirGrid, sentReport, theirReport, receivedReport, offsetHz, listenBand, state, callDirection, finalSent, pending == null ? "" : pending.message, pending == null ? null : pending.expectedState, pending == null ? 0 : pending.attempts, sentTypes, pendingTypes, selectedMessage, gridState, cqGrid, contestId, lastDecodeTime, latestSignalTime, latestReportTime, operatorCalledCq);
    }

    /**
     * Seeds a new contact from r, the station's last message; received controls whether r's grid,
     * report and closing mode count for us, and dir tells who called whom. A null r clears the
     * session.
     */
    public final void startQso(RadioQso r, boolean received, CallDirection dir, boolean directedCq) {
        if (r == null) {
            reset();
            return;
        }
        operatorCalledCq = directedCq;
        selectedMessage = "";
        // A grid acknowledgement received at the start means our own grid must still be sent.
        gridState = received && r.mode == MessageType.R_GRID ? GridAckState.NEEDS_OWN_GRID : GridAckState.NONE;
        theirCall = normalize(r.callsign);
        theirGrid = normalize(r.callsignKey == null ? "" : r.callsignKey);
        // For a CQ the grid comes from cqCallsign; for a received directed or R_GRID message it
        // comes from callsignKey; it is kept only when it is a valid locator.
        String g = r.callType == CallType.CQ ? normalize(r.cqCallsign) : received && (r.mode.isDirected() || r.mode == MessageType.R_GRID) ? normalize(r.callsignKey) : "";
        cqGrid = ActivationUtils.isValidGridLocator(g) ? g : "";
        contestId = CountryCodeTables.NUMERIC_CODES.contains(r.notice) ? r.notice : "";
        lastDecodeTime = r.lastSpotOrder;
        latestSignalTime = r.lastSpot == null ? Long.MIN_VALUE : r.lastSpot.timestamp - Math.round(r.lastSpot.secondaryScore * 1000);
        // The report time is set only when the label, after losing one leading R, is non-empty;
        // "R-12" gives "-12" and so counts.
        latestReportTime = received && !normalize(r.label).substring(normalize(r.label).startsWith("R") ? 1 : 0).isEmpty() ? latestSignalTime : Long.MIN_VALUE;
        applySnr(r.primaryScore);
        theirReport = received ? normalize(r.label).startsWith("R") ? normalize(r.label).substring(1) : normalize(r.label) : "";
        receivedReport = "";
        // Zero or negative values fall back to 1500 Hz.
        offsetHz = r.retries <= 0 ? 1500 : r.retries;
        // The TX slot is the other parity from the one the station was heard in.
        listenBand = r.operatorId == null ? null : r.operatorId.opposite();
        callDirection = dir;
        // When they called us, a closing message without a report leaves us IDLE, an R-report
        // without our directed CQ calls for our R-report, and a plain call is answered with a
        // report instead of a call; when we call, a received message sets the next step and
        // anything else starts with our call.
        state = dir.isTheyCalledUs()
                ? !isOpeningMessage(r) ? QsoState.IDLE
                : r.mode == MessageType.R_SIGNAL_REPORT && !operatorCalledCq ? QsoState.READY_TO_SEND_R_REPORT
                : nextState(r) == QsoState.READY_TO_CALL ? QsoState.READY_TO_SEND_REPORT : nextState(r)
                : received ? nextState(r) : QsoState.READY_TO_CALL;
        finalSent = received && r.mode == MessageType.RR73;
        pending = null;
        stateNote = "";
        sentTypes.clear();
        pendingTypes.clear();
        // Marks as sent the fields that must already have been exchanged to reach the starting
        // state, so later scheduleType calls do not owe them again.
        switch (state) {
            case READY_TO_CALL -> {
            }
            case AWAITING_REPORT -> sentTypes.add(ExchangeField.CALL);
            case READY_TO_SEND_REPORT -> sentTypes.add(ExchangeField.CALL);
            case AWAITING_R_REPORT -> {
                sentTypes.add(ExchangeField.REPORT);
                sentTypes.add(ExchangeField.CALL);
            }
            case READY_TO_SEND_R_REPORT -> {
                sentTypes.add(ExchangeField.CALL);
                sentTypes.add(ExchangeField.REPORT);
            }
            case READY_TO_SEND_RR73 -> {
                sentTypes.add(ExchangeField.CALL);
                sentTypes.add(ExchangeField.REPORT);
                sentTypes.add(ExchangeField.R_REPORT);
            }
            case READY_TO_SEND_73 -> {
                sentTypes.add(ExchangeField.CALL);
                sentTypes.add(ExchangeField.REPORT);
                sentTypes.add(ExchangeField.R_REPORT);
                sentTypes.add(ExchangeField.FINAL);
            }
            case COMPLETE -> {
                sentTypes.add(ExchangeField.FINAL);
                scheduleType(ExchangeField.COURTESY_73);
                sentTypes.add(ExchangeField.R_REPORT);
                sentTypes.add(ExchangeField.REPORT);
                sentTypes.add(ExchangeField.CALL);
            }
            default -> {
            }
        }
        // An owed grid overrides the state chosen above: we restart at calling with nothing sent,
        // and owe the report and R-report.
        if (gridState == GridAckState.NEEDS_OWN_GRID) {
            state = QsoState.READY_TO_CALL;
            sentTypes.clear();
            scheduleType(ExchangeField.REPORT);
            scheduleType(ExchangeField.R_REPORT);
        }
    }

    /**
     * Gives one header line with the target, state, listening slot and offset, then a Next line
     * when nextMessage gives text and a Retry line of attempts over the limit while a message is
     * pending.
     */
    public final String summarize(int retries) {
        if (theirCall.isEmpty()) return "QSO: no target";
        StringBuilder s = new StringBuilder("QSO: ").append(theirCall).append(" / ").append(state.label).append(" / listen=").append(listenBand == null ? "?" : listenBand.label).append(" / offset=").append(offsetHz).append("Hz");
        String n = nextMessage(retries);
        if (!n.isEmpty()) s.append("\nNext: ").append(n);
        if (pending != null) s.append("\nRetry: ").append(pending.attempts).append("/").append(retries);
        return s.toString();
    }
}
