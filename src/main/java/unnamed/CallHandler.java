/*
 * Implements the CqHost callbacks on top of an AppLogger; most methods cast host.bridge to
 * MainActivityBridge and forward to it or to its MainActivity. cqAllowed decides whether a CQ may
 * run. It reads the radio session, the TX coordinator's status, schedule, pending, slot and
 * reservation fields, the CQ policy and the host's remote-CQ freshness. submit then reserves the
 * radio for transmit through the session's command queue; on refusal or error it logs, traces and
 * calls abortCqTx on the host. snapshot and submit read time from bridge.getClockMillis, the same
 * value clockMillis returns.
 */
package unnamed;

import app.belleto.app.MainActivity;

public final class CallHandler implements CqHost {

    /**
     * Each bridge-backed method casts host.bridge to MainActivityBridge, so a bridge of any other
     * type makes those calls throw ClassCastException.
     */
    public final AppLogger host;

    public CallHandler(AppLogger host) {
        this.host = host;
    }

    @Override
    public void log(String message) {
        ((MainActivityBridge) host.bridge)
            .logInfoToFile(message);
    }

    public String slotLabel(
        long epochMillis,
        FtMode mode
    ) {
        // Example: with a mode label X the result is "X slot " followed by
        // DateFormatters.formatLong of the given time.
        return new StringBuilder(mode.label)
            .append(" slot ")
            .append(DateFormatters.formatLong(
                epochMillis))
            .toString();
    }

    /**
     * Returns true only when the radio session is enabled, a coordinator exists and is not closed,
     * and every flag combined at the end allows it.
     */
    public boolean cqAllowed() {
        MainActivityBridge bridge =
            (MainActivityBridge) host.bridge;
        var policy =
            bridge.activity.cqPolicy;
        boolean autoCqEnabled =
            bridge.isAlertActive();
        MainActivity activity =
            ((MainActivityBridge) host.bridge).activity;
        TxCoordinator coordinator =
            activity.txCoordinator;
        boolean remoteCqFresh =
            host.isRemoteCqFresh();
        boolean visible =
            ((MainActivityBridge) host.bridge).activity
                .radioSession
                .isEnabled();
        // Calling getClass() on a null cqPolicy throws NullPointerException here, before any of
        // the early returns.
        policy.getClass();
        if (!visible || coordinator == null) {
            return false;
        }
        boolean banCqActive =
            coordinator.status.isActive();
        // Only an idle sender schedule (state 1) allows CQ; it is read under its own lock.
        boolean banTimeFactorOs0;
        synchronized (coordinator.schedule) {
            banTimeFactorOs0 = coordinator.schedule.state != 1;
        }
        boolean reenabled =
            policy.second.isReenabled();
        if (coordinator.closed) {
            return false;
        }
        boolean ejectCqSetTx =
            coordinator.pending;
        boolean isActivatedStopped =
            coordinator.slot.getValue() != null;
        boolean isShuttingDown =
            coordinator.reservations.hasValue();
        // Needs the alert active, coordinator status inactive, schedule idle, nothing pending, no
        // slot value, no reservations, the policy re-enabled and remote CQ fresh; any one failing
        // refuses CQ.
        return autoCqEnabled
            && !banCqActive
            && !banTimeFactorOs0
            && !ejectCqSetTx
            && !isActivatedStopped
            && !isShuttingDown
            && reenabled
            && remoteCqFresh;
    }

    public void onReEnabled() {
        MainActivityBridge bridge =
            (MainActivityBridge) host.bridge;
        bridge.postRadio(
            new RadioActionTask(
                bridge,
                4));
    }

    public long clockMillis() {
        return ((MainActivityBridge) host.bridge)
            .getClockMillis();
    }

    public void cqLog(
        LookupWorker msg,
        StringBuilder trace
    ) {
        host.appendTrace(msg, trace);
    }

    public FtMode slotMode() {
        return ((MainActivityBridge) host.bridge)
            .getCurrentMode();
    }

    /**
     * With a linked host the snapshot comes from that host's activity's syncStateTracker instead
     * of this activity's; either way it is taken at this bridge's clock time.
     */
    public RadioStateSnapshot snapshot() {
        MainActivityBridge bridge =
            (MainActivityBridge) host.bridge;
        long t =
            bridge.getClockMillis();
        ClockHost linked =
            bridge.activity.linkedHost;
        return linked == null
            ? bridge.activity
            .syncStateTracker
            .snapshot(t)
            : linked.activity.syncStateTracker.snapshot(t);
    }

    @Override
    public void stop() {
        ((MainActivityBridge) host.bridge)
            .stopRadioPolling();
    }

    @Override
    public Candidate start(TxRequest request) {
        // Passes each request field to logTxHistoryEntry and returns its result as the started
        // candidate.
        return ((MainActivityBridge) host.bridge)
            .logTxHistoryEntry(
                request.message,
                request.mode,
                request.generation,
                request.offsetHz,
                request.slot,
                request.partner);
    }

    /** A warning raised while the TX history entry of a CQ start was made goes to the TX log with it. */
    public void annotateStartWarning(
        Candidate pair,
        String text
    ) {
        // A null pair logs an empty message between the quotes.
        log("CQ start warning: message='" + (pair == null ? "" : pair.text) + "' " + text);
    }

    @Override
    public void notify(
        Candidate str,
        String text
    ) {
        ((MainActivityBridge) host.bridge)
            .removeLocalTxHistory(
                str,
                text);
    }

    /**
     * Returns true only when the prepare task reports true; a false result or any exception is
     * logged, traced and followed by abortCqTx, and then false is returned.
     */
    public boolean submit(
        String text,
        SlotWindow id
    ) {
        AppLogger owner = host;
        MainActivityBridge bridge =
            (MainActivityBridge) owner.bridge;
        long now = bridge.getClockMillis();
        // Time left until the permit's deadline, never negative, capped at one slot of its mode
        // (as QsoTransmitter.transmitQso computes it). Example: now 1000, deadline 4000 and a
        // 2500 ms slot give 2500.
        long remaining =
            Math.min(id.mode.slotMs,
                Math.max(
                    0L,
                    id.deadline - now));
        TxSlotTracer tracer = (TxSlotTracer) owner.tracer;
        MainActivity activity =
            bridge.activity;
        RadioSession session = activity.radioSession;
        // Taken before the radio is touched, so a refusal trace can show the state both before and
        // after.
        String before =
            activity.radioSession.describe();
        try {
            RadioCommandQueue queue =
                session.core.cache
                    .transportThread;
            CatTxPrepareTask prepare =
                new CatTxPrepareTask(
                    session.core.cache,
                    text, remaining);
            // The task runs on the session's transport queue under SessionMode.TRANSMIT, and its
            // Boolean result picks the branch; a null result fails the unboxing and ends in the
            // catch below.
            if (!((Boolean)
                queue.runAndWait(SessionMode.TRANSMIT,
                    prepare)).booleanValue()) {
                String blocked =
                    "CQ TX deferred: radio state changed from verified RX to "
                        + session.describe() + ".";
                bridge.logMessage(blocked);
                tracer.traceAux(bridge,
                    blocked
                        + " Previous state: " + before);
                // Both failure paths call abortCqTx after logging, so the host hears of the
                // failure whichever way it happened.
                owner.abortCqTx();
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            String blocked =
                "CQ TX blocked while reserving the radio: "
                    + ex.getMessage();
            bridge.logMessage(blocked);
            tracer.traceAux(bridge, CodeUtils.buildTwo(blocked,
                " State: ").append(session.describe()).toString());
            owner.abortCqTx();
            return false;
        }
    }

    public int lastShown() {
        return ((MainActivityBridge) host.bridge)
            .getRecentCount();
    }

    /**
     * Returns whatever the bridge's postRadio reports for the command.
     */
    @Override
    public boolean postRadio(Runnable command) {
        return ((MainActivityBridge) host.bridge)
            .postRadio(command);
    }
}
