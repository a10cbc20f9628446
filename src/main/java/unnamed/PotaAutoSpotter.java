/*
 * Keeps per-session state for automatic POTA activation spots and a pending QRT notice, and
 * decides under the object's lock when a post may start. maybePostSpot serves a pending QRT first.
 * Otherwise it filters spots by session call, flags, signature change, a refresh interval and a
 * retry backoff before handing a snapshot to the worker executor; postQrt hands off a QRT. Each
 * state change calls persistState, which writes the session to SharedPreferences and queues a
 * generic spot state. The generation counter, raised by startSession and close, lets late
 * rejection handlers see that their session has ended.
 */
package unnamed;

import android.content.SharedPreferences;

import app.belleto.app.MainActivity;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/**
 * Posts automatic POTA activation spots and pending QRT notices, retrying later
 * when offline or when the spot worker is unavailable.
 */
public final class PotaAutoSpotter implements AutoCloseable {
    public final LogForwarder clock;
    public final NetworkTaskRunner network;
    public final SpotClient stateStore;
    public final RadioStartupHelper logger;
    public final ExecutorService executor;
    public final Executor worker;
    /**
     * Normalized operator call for the session; while it is empty, matchesSessionCall rejects
     * every spot.
     */
    public String sessionId = "";
    public boolean autoSpotEnabled;
    public boolean spotOnAir;
    /**
     * Set while a spot or QRT post has been handed to the worker, so no second post starts.
     */
    public boolean postInFlight;
    /**
     * Time of the last successful post; 0 means none yet, which makes a post due at once.
     */
    public long lastSuccessMs;
    /**
     * Key string of the last spot posted; a spot with a different signature counts as changed.
     */
    public String lastSignature = "";
    public String statusText = "Off";
    public PotaSpot lastSpot;
    public PotaSpot pendingQrt;
    /**
     * Earliest time for the next attempt, set 60 s ahead after an offline check or a rejected
     * start.
     */
    public long nextAttemptMs;
    public boolean retryPending;
    /**
     * Raised by startSession and close; handlers compare it with the value captured when their
     * post started.
     */
    public int generation;
    public boolean closed;

    /**
     * Posts run on reportExecutor; the executor field stays null with this constructor.
     */
    public PotaAutoSpotter(LogForwarder reportClock, NetworkTaskRunner reportSession, SpotClient reportState, RadioStartupHelper spotClient, ExecutorAdapter reportExecutor) {
        this.clock = reportClock;
        this.network = reportSession;
        this.stateStore = reportState;
        this.logger = spotClient;
        this.executor = null;
        this.worker = reportExecutor;
    }

    public static String normalizeCall(String report) {
        // Upper-casing with Locale.US keeps the result independent of the device locale.
        return report == null ? "" : report.trim().toUpperCase(Locale.US);
    }

    /**
     * Rebuilds the last activation from a stored signature of four pipe-separated fields: call,
     * reference, frequency, mode. The -1 split limit keeps trailing empty fields, so
     * "CALL|REF|14074000|" has four fields and is rejected for its empty mode, not for its field
     * count. A blank field, or a non-positive or non-numeric frequency, gives null.
     */
    public static PotaSpot parseActivation(String storedSignature) {
        if (storedSignature.trim().isEmpty()) {
            return null;
        }
        String[] fields = storedSignature.split("\\|", -1);
        if (fields.length != 4) {
            return null;
        }
        try {
            long activationFrequencyHz = Long.parseLong(fields[2]);
            if (normalizeCall(fields[0]).isEmpty()
                    || normalizeCall(fields[1]).isEmpty()
                    || activationFrequencyHz <= 0L
                    || normalizeCall(fields[3]).isEmpty()) {
                return null;
            }
            return new PotaSpot(
                    fields[1], fields[0], activationFrequencyHz, fields[3],
                    "BelleTo automatic activation spot");
        } catch (NumberFormatException invalidStoredFrequency) {
            return null;
        }
    }

    public final synchronized SpotSnapshot snapshot() {
        // Copies every reported field in one locked call, so the caller sees a consistent state.
        return new SpotSnapshot(sessionId, autoSpotEnabled, spotOnAir, postInFlight,
                lastSuccessMs, lastSignature, statusText, pendingQrt);
    }

    /** The spot row's view of this spotter, taken under its lock. */
    public final synchronized PotaSpotStatus spotStatus() {
        // Ready only when a spot could post without waiting: enabled, on air, open, no retry
        // backoff and no QRT queued ahead.
        boolean ready = autoSpotEnabled && spotOnAir && !closed && !retryPending && pendingQrt == null;
        return new PotaSpotStatus(statusText, autoSpotEnabled, ready);
    }

    /**
     * Hands the QRT post to the worker. On rejection, state changes only if the session and this
     * QRT are both still current: postInFlight clears and the next attempt moves 60 s out. The
     * activity notice is queued only when a completion is given; maybePostSpot passes null.
     */
    public final void postQrt(PotaSpot qrt, int expectedGeneration, MainActivityTask2 completion) {
        try {
            worker.execute(new DispatchTask3(this, qrt, expectedGeneration, completion, 4));
        } catch (RejectedExecutionException rejected) {
            synchronized (this) {
                // A new session, a close or a replaced QRT means this failure no longer applies,
                // so state is left alone.
                if (expectedGeneration != generation || closed || pendingQrt != qrt) {
                    return;
                }
                postInFlight = false;
                nextAttemptMs = this.clock.logger.nowMs()
                        + 60000L;
                statusText = "QRT pending · retrying";
                logger.logMessage("POTA auto-spot QRT could not start: "
                        + rejected.getMessage());
                persistState();
            }
            if (completion != null) {
                MainActivity activity = completion.activity;
                ((ActivityBinding) activity.controllers.messages).enqueue(new ModeChangeAction(activity,
                        "POTA QRT queued because the spot worker is unavailable.", false, 2));
            }
        }
    }

    public final void maybePostSpot(PotaSpot spot) {
        String signature;
        int expectedGeneration;
        PotaSpot snapshot;
        synchronized (this) {
            // While a QRT is pending and idle, each call either waits for nextAttemptMs, backs off
            // 60 s when offline, or starts the QRT, and then returns. When a QRT is pending, the
            // checks below also stop the activation spot, because postInFlight or closed is then
            // true.
            if (pendingQrt != null && !postInFlight && !closed) {
                long now = clock.logger.nowMs();
                if (now < nextAttemptMs) {
                    return;
                }
                if (!network.app.isOnline()) {
                    statusText = "QRT pending · waiting for Internet";
                    nextAttemptMs = now + 60000L;
                    persistState();
                    return;
                }
                postInFlight = true;
                statusText = "Posting QRT…";
                expectedGeneration = generation;
                PotaSpot qrt = pendingQrt;
                persistState();
                postQrt(qrt, expectedGeneration, null);
                return;
            }
            // Spots from another call, a disabled or not-yet-on-air session, a post already under
            // way or a closed spotter are ignored without changing state.
            if (!matchesSessionCall(spot) || !autoSpotEnabled || !spotOnAir
                    || postInFlight || closed) {
                return;
            }
            long now = clock.logger.nowMs();
            if (retryPending && now < nextAttemptMs) {
                return;
            }
            try {
                // Copying into a new PotaSpot with a fixed comment checks the fields; if the
                // constructor throws, its message becomes the status and a retry is set 60 s out.
                snapshot = new PotaSpot(
                        spot.reference, spot.activator, spot.frequency, spot.mode,
                        "BelleTo automatic activation spot");
                signature = snapshot.toKeyString();
            } catch (RuntimeException invalidSpot) {
                statusText = invalidSpot.getMessage();
                retryPending = true;
                nextAttemptMs = now + 60000L;
                persistState();
                return;
            }
            boolean changed = !signature.equals(lastSignature);
            // A post is needed when the spot changed or 1,500,000 ms have passed since the last
            // success. Example: after a success at 1,000,000, an unchanged spot at 2,200,000 is
            // skipped and at 2,500,000 it refreshes.
            boolean refreshDue = lastSuccessMs <= 0L
                    || now - lastSuccessMs >= 1500000L;
            if (!changed && !refreshDue) {
                return;
            }
            // The backoff holds back first posts and unchanged refreshes, but a changed spot after
            // an earlier success posts at once even inside the backoff.
            if (now < nextAttemptMs && (lastSuccessMs <= 0L || !changed)) {
                return;
            }
            if (!network.app.isOnline()) {
                statusText = "Waiting for Internet";
                retryPending = true;
                nextAttemptMs = now + 60000L;
                persistState();
                return;
            }
            postInFlight = true;
            // The status is "Posting" before any success, "Updating" for a changed spot, and
            // "Refreshing" for a timed repost.
            statusText = lastSuccessMs <= 0L
                    ? "Posting…" : changed ? "Updating…" : "Refreshing…";
            expectedGeneration = generation;
            persistState();
        }
        try {
            // The post starts outside the lock. expectedGeneration is captured inside it, so the
            // rejection handler can tell whether startSession or close ran in between.
            worker.execute(new DeferredAction(this, snapshot, expectedGeneration, 8));
        } catch (RejectedExecutionException rejected) {
            synchronized (this) {
                if (expectedGeneration == generation && !closed) {
                    postInFlight = false;
                    nextAttemptMs = clock.logger.nowMs() + 60000L;
                    retryPending = true;
                    statusText = "Retrying · spot worker unavailable";
                    logger.logMessage("POTA auto-spot could not start: "
                            + rejected.getMessage());
                    persistState();
                }
            }
        }
    }

    @Override
    public final synchronized void close() {
        // Raising generation makes the rejection handlers' checks fail for posts started before
        // close.
        closed = true;
        generation++;
        if (executor != null) executor.shutdownNow();
    }

    public final synchronized boolean matchesSessionCall(PotaSpot spot) {
        // sessionId is already normalized, so the spot's login must match it exactly, already
        // trimmed and upper-case.
        return spot != null && !sessionId.isEmpty() && sessionId.equals(spot.login)
                && !sessionId.isEmpty();
    }

    /** Saves the spot session to preferences and queues the generic POTA spot state. */
    public final void persistState() {
        // Fields are copied to locals first; each caller in this class holds the object's lock, so
        // the copy is consistent.
        RadioStartupHelper logger = this.logger;
        String sessionId = this.sessionId;
        boolean autoSpotEnabled = this.autoSpotEnabled;
        boolean spotOnAir = this.spotOnAir;
        long lastSuccessMs = this.lastSuccessMs;
        String lastSignature = this.lastSignature;
        PotaSpot pendingQrt = this.pendingQrt;
        // With no pending QRT, empty strings, a 0 frequency and an empty mode are stored.
        SharedPreferences.Editor editor = ((SettingsStore) logger.state).preferences.edit()
                .putString("pota_spot_session_id", sessionId)
                .putBoolean("pota_auto_spot_session", autoSpotEnabled)
                .putBoolean("pota_spot_on_air", spotOnAir)
                .putLong("pota_spot_last_success_ms", lastSuccessMs)
                .putString("pota_spot_last_signature", lastSignature)
                .putString("pota_pending_qrt_call", pendingQrt == null ? "" : pendingQrt.login)
                .putString("pota_pending_qrt_reference", pendingQrt == null ? "" : pendingQrt.reference);
        editor.putLong("pota_pending_qrt_frequency", pendingQrt == null ? 0L : pendingQrt.frequency)
                .putString("pota_pending_qrt_mode", pendingQrt != null ? pendingQrt.mode : "").apply();
        PotaSpotStateStore host = (PotaSpotStateStore) logger.timer;
        OperatorIdentity identity =
                ((ActivityBinding) ((MainActivity) logger.context).controllers.identity).current();
        synchronized (host) {
            if (identity == null) {
                identity = OperatorIdentity.empty();
            }
            // The shared state is touched only when no identity is set or the identity's program
            // is POTA.
            if (!identity.isSet() || ProgramId.POTA.equals(identity.program)) {
                ProgramId program = ProgramId.POTA;
                if (program.equals(identity.program)) {
                    host.callsign = identity.callsign;
                    host.reference = OperatorUtils.normalizeReference(identity.reference);
                }
                // Later non-empty values overwrite earlier ones: identity, then the session call,
                // then the signature's second field, then the pending QRT's reference. Example:
                // identity reference X, signature "CALL|Y|…" and no QRT give Y.
                if (!sessionId.isEmpty()) {
                    host.callsign = sessionId;
                }
                String signatureReference = "";
                if (!lastSignature.isEmpty()) {
                    String[] fields = lastSignature.split("\\|", -1);
                    if (fields.length > 1) {
                        signatureReference = OperatorUtils.cleanReference(fields[1]);
                    }
                }
                if (!signatureReference.isEmpty()) {
                    host.reference = signatureReference;
                }
                if (pendingQrt != null && !pendingQrt.reference.isEmpty()) {
                    host.reference = pendingQrt.reference;
                }
                // Nothing is queued unless both callsign and reference are known.
                if (!host.callsign.isEmpty() && !host.reference.isEmpty()) {
                    SpotState state = new SpotState(host.callsign, program.id,
                            host.reference, autoSpotEnabled, spotOnAir, lastSuccessMs, lastSignature,
                            pendingQrt == null ? "" : pendingQrt.login,
                            pendingQrt != null ? pendingQrt.frequency : 0L,
                            pendingQrt == null ? "" : pendingQrt.mode);
                    Throwable failure;
                    try {
                        host.worker.execute(new DispatchTask(2, host, state));
                        return;
                    } catch (RuntimeException | LinkageError error) {
                        failure = error;
                    }
                    // A queue failure goes to errorSink instead of propagating, so the caller
                    // never sees persistState throw from here.
                    host.errorSink.accept("POTA generic spot state could not be queued: "
                            + SpotPoller.describeError(failure));
                }
            }
        }
    }

    /**
     * Starts a new session: raising generation detaches earlier posts, and in-flight and backoff
     * state is cleared. lastSpot is rebuilt from the stored signature, and the status follows a
     * fixed priority: QRT pending, off, armed, active, waiting.
     */
    public final synchronized void startSession(String callsign, boolean autoSpotEnabled, boolean spotOnAir,
            long lastSuccessMs, String signature, PotaSpot pendingQrt) {
        generation++;
        this.sessionId = normalizeCall(callsign);
        this.autoSpotEnabled = autoSpotEnabled;
        this.spotOnAir = spotOnAir;
        postInFlight = false;
        // A negative stored time is clamped to 0, which counts as never posted.
        this.lastSuccessMs = Math.max(0L, lastSuccessMs);
        this.lastSignature = signature == null ? "" : signature;
        lastSpot = parseActivation(lastSignature);
        this.pendingQrt = pendingQrt;
        nextAttemptMs = 0L;
        retryPending = false;
        statusText = pendingQrt != null ? "QRT pending"
                : !autoSpotEnabled ? "Off"
                : !spotOnAir ? "Armed · waiting for first TX"
                : this.lastSuccessMs > 0L ? "Active" : "Waiting to post";
        persistState();
    }
}
