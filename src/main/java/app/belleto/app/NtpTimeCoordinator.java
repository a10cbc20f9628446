/*
 * Fetches NTP time in the background only while GPS is not locked, the internet is available and
 * the host's NTP clock is missing or older than REFRESH_MILLIS. The result is held as pending
 * until a moment when applying it will not disturb a slot. Control runs from maybeSync through
 * host.runBackground and client.query, then host.post into complete and maybeApplyPending; each
 * tick retries a result still pending. inFlight, pending, lastAttemptElapsedMillis and generation
 * are read and written under this object's lock, and stop bumps generation so that a query already
 * running is ignored when it completes.
 */
package app.belleto.app;

import java.util.function.LongSupplier;

/**
 * Coordinates GPS-preferred, NTP-degraded FT UTC with all timing
 * mutations confined to a mode-slot boundary.
 */
final class NtpTimeCoordinator {
    interface Host {
        DigitalMode selectedMode();
        boolean txInteractionLocked();
        boolean gpsLocked();
        boolean internetAvailable();
        long ntpClockAgeMillis();
        long appClockMillis();
        void runBackground(String name, Runnable work);
        void post(Runnable work);
        void applyNtpClock(long unixMillis, long elapsedRealtimeNanos);
        void discardPreparedTransmit();
        void resetPostTxReceive();
        void wakeReceiveLoop();
        void maybeAutoArmTransmit();
        void refreshClockUi();
        void renderWorkflow();
        void renderDecodes();
        void append(String text);
        void diagnostic(String text);
    }

    interface Client {
        NtpTimeClient.Result query() throws Exception;
    }

    static final long REFRESH_MILLIS = 6L * 60L * 60L * 1_000L;
    static final long MAX_CLOCK_AGE_MILLIS = 12L * 60L * 60L * 1_000L;
    static final long RETRY_AFTER_FAILURE_MILLIS = 60_000L;
    static final long MAX_PENDING_AGE_MILLIS = 30_000L;
    private static final long LARGE_CORRECTION_MILLIS = 500L;

    private final Host host;
    private final Client client;
    private final LongSupplier elapsedMillis;
    private final LongSupplier elapsedNanos;

    private boolean inFlight;
    private NtpTimeClient.Result pending;
    /**
     * -1 means no attempt yet; the value is set on every attempt, whatever its outcome.
     */
    private long lastAttemptElapsedMillis = -1L;
    /**
     * Incremented by stop; a completion carrying an older value is dropped.
     */
    private long generation;

    NtpTimeCoordinator(Client client,
                       Host host,
                       LongSupplier elapsedMillis,
                       LongSupplier elapsedNanos) {
        this.client = client;
        this.host = host;
        this.elapsedMillis = elapsedMillis;
        this.elapsedNanos = elapsedNanos;
    }

    synchronized boolean inFlight() { return inFlight; }
    synchronized boolean hasPendingClock() { return pending != null; }

    void tick() {
        maybeApplyPending();
        maybeSync();
    }

    void maybeSync() {
        long requestGeneration;
        synchronized (this) {
            // A waiting pending result blocks a new query until it is applied or discarded.
            if (host.gpsLocked() || !host.internetAvailable()
                    || inFlight || pending != null) return;
            long age = host.ntpClockAgeMillis();
            // A negative age is taken to mean no NTP clock yet, so a sync runs.
            if (age >= 0L && age < REFRESH_MILLIS) return;
            long now = elapsedMillis.getAsLong();
            // Example: an attempt at elapsed 10_000 ms blocks further attempts until 70_000 ms.
            if (lastAttemptElapsedMillis >= 0L
                    && now - lastAttemptElapsedMillis < RETRY_AFTER_FAILURE_MILLIS) return;
            lastAttemptElapsedMillis = now;
            inFlight = true;
            requestGeneration = generation;
        }
        host.runBackground("NTP UTC sync", () -> {
            NtpTimeClient.Result result = null;
            String failure = "";
            try {
                result = client.query();
            } catch (Exception ex) {
                failure = ex.getClass().getSimpleName()
                        + (ex.getMessage() == null ? "" : ": " + ex.getMessage());
            }
            NtpTimeClient.Result completed = result;
            String completedFailure = failure;
            // complete is called through host.post, not from the background thread.
            host.post(() -> complete(requestGeneration, completed, completedFailure));
        });
    }

    void maybeApplyPending() {
        NtpTimeClient.Result result;
        synchronized (this) { result = pending; }
        if (result == null) return;
        // GPS time takes precedence, so a result that arrives after GPS locks is dropped.
        if (host.gpsLocked()) {
            synchronized (this) { if (pending == result) pending = null; }
            host.diagnostic("NTP correction discarded because GPS locked first");
            return;
        }
        // Age since receipt comes from the monotonic clock: 2_000_000_000 ns gives 2000 ms.
        long resultAge = Math.max(0L,
                (elapsedNanos.getAsLong() - result.elapsedRealtimeNanos)
                        / 1_000_000L);
        if (resultAge > MAX_PENDING_AGE_MILLIS) {
            synchronized (this) { if (pending == result) pending = null; }
            host.diagnostic("NTP correction discarded because pending result "
                    + "was stale: age=" + resultAge + "ms");
            return;
        }
        DigitalMode mode = host.selectedMode();
        // An unsafe moment leaves the result pending for a later tick, until it exceeds
        // MAX_PENDING_AGE_MILLIS.
        if (mode == null || !GpsClockRefreshPolicy.safeToApply(
                host.appClockMillis(),
                mode.slotMillis,
                host.txInteractionLocked())) return;

        long correctedNow = result.unixMillis + resultAge;
        long correction = correctedNow - host.appClockMillis();
        // Example: a 620 ms correction counts as large and discards the prepared transmit and
        // post-transmit receive state.
        boolean large = Math.abs(correction) >= LARGE_CORRECTION_MILLIS;
        synchronized (this) {
            // stop or complete may have replaced or cleared pending since the first read, so
            // identity is rechecked before clearing it.
            if (pending != result) return;
            pending = null;
        }
        host.applyNtpClock(result.unixMillis, result.elapsedRealtimeNanos);
        if (large) {
            host.discardPreparedTransmit();
            host.resetPostTxReceive();
        }
        host.append("UTC synchronized from pool.ntp.org.");
        host.diagnostic("NTP clock correction applied between slots: correction="
                + correction + "ms roundTrip=" + result.roundTripMillis
                + "ms offset=" + result.offsetMillis + "ms stratum="
                + result.stratum + " server=" + result.server);
        host.wakeReceiveLoop();
        host.refreshClockUi();
        host.renderWorkflow();
        host.renderDecodes();
        // Re-arming only follows a large correction, which discarded the prepared transmit above.
        if (large) host.maybeAutoArmTransmit();
    }

    synchronized void stop() {
        generation++;
        inFlight = false;
        pending = null;
    }

    private void complete(long requestGeneration,
                          NtpTimeClient.Result result,
                          String failure) {
        synchronized (this) {
            // Completions from before the last stop are ignored.
            if (requestGeneration != generation) return;
            inFlight = false;
            if (host.gpsLocked()) {
                pending = null;
                return;
            }
            // A failure leaves pending as it was.
            if (result != null) pending = result;
        }
        if (result == null) {
            host.diagnostic("NTP UTC sync failed: " + failure);
            host.refreshClockUi();
            return;
        }
        maybeApplyPending();
    }
}
