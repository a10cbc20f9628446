package app.belleto.app;

/** Session, transport-readiness and poll-cadence state for one radio connection. */
final class RadioConnectionCoordinator {

    private final RadioSession session;
    private volatile boolean controlTransportReady;
    private volatile boolean probeInFlight;
    private volatile boolean statusPollInFlight;
    private long lastProbeMillis;
    private long lastStatusPollMillis;
    private int consecutivePollFailures;

    RadioConnectionCoordinator(RadioSession.EventSink diagnostic) {
        session = new RadioSession(diagnostic);
    }

    RadioSession session() {
        return session;
    }

    void setControlTransportReady(boolean ready) {
        controlTransportReady = ready;
    }

    boolean controlTransportReady() {
        return controlTransportReady;
    }

    boolean probeInFlight() {
        return probeInFlight;
    }

    boolean statusPollInFlight() {
        return statusPollInFlight;
    }

    /** Claim a probe only if one is not running and the minimum spacing has elapsed. */
    boolean beginProbe(long nowMillis, long minimumIntervalMillis) {
        // The spacing is measured from the last claimed probe. For example, with the last probe at
        // 1000, now at 1400 and a minimum of 500, 400 < 500 and the claim is refused. Because the
        // timestamp starts at 0, the first claim passes once nowMillis reaches the minimum.
        if (probeInFlight || nowMillis - lastProbeMillis < minimumIntervalMillis) return false;
        lastProbeMillis = nowMillis;
        probeInFlight = true;
        return true;
    }

    void finishProbe() {
        probeInFlight = false;
    }

    /**
     * Claim a status poll only while neither a poll nor a probe is running
     * and the poll interval has elapsed.
     */
    boolean beginStatusPoll(long nowMillis, long intervalMillis) {
        // A running probe blocks polls, but beginProbe does not check for a running poll.
        if (statusPollInFlight || probeInFlight
                || nowMillis - lastStatusPollMillis < intervalMillis) return false;
        lastStatusPollMillis = nowMillis;
        statusPollInFlight = true;
        return true;
    }

    void finishStatusPoll() {
        statusPollInFlight = false;
    }

    void notePollSuccess() {
        consecutivePollFailures = 0;
    }

    int notePollFailure() {
        return ++consecutivePollFailures;
    }

    int consecutivePollFailures() {
        return consecutivePollFailures;
    }

    /**
     * Zeroed timestamps let the next begin calls pass at once. Transport readiness also drops to
     * false and must be set again.
     */
    void resetCadence() {
        lastProbeMillis = 0L;
        lastStatusPollMillis = 0L;
        probeInFlight = false;
        statusPollInFlight = false;
        consecutivePollFailures = 0;
        controlTransportReady = false;
    }
}
