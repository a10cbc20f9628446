/*
 * Holds the spotting state of one activation under the object's lock. start or restore sets the
 * session, onSuccessfulTransmission marks it on air, and tick decides whether to post a live spot:
 * the first post, a changed signature, or a refresh after REFRESH_MILLIS. end turns the last
 * posted spot into a queued QRT. Posts run on the executor outside the lock, and their callbacks
 * recheck the generation (live) or pendingQrt identity (QRT) before touching state. Offline or
 * failed attempts wait RETRY_MILLIS, and later ticks drive the retry; each change goes to
 * Host.onStateChanged as a fresh State.
 */
package app.belleto.app;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lifecycle for automatic POTA activation spots and QRT. Posting happens on
 * the executor; callers pass immutable snapshots.
 */
final class PotaActivationSpotter implements AutoCloseable {
	/**
	 * 25 minutes: an unchanged live spot is reposted once this long has passed since its last
	 * success.
	 */
	static final long REFRESH_MILLIS = 25L * 60_000L;
	/**
	 * One minute between attempts after an offline check or a failed post.
	 */
	static final long RETRY_MILLIS = 60_000L;

	interface Clock { long nowMillis(); }
	interface Online { boolean available(); }
	interface Poster { void post(PotaSpotPoster.Request request) throws Exception; }
	interface Completion { void finished(boolean posted, String detail); }
	interface Host {
		void diagnostic(String message);
		void onStateChanged(State state);
	}

	static final class Snapshot {
		final String sessionId;
		final String reference;
		final String callsign;
		final long frequencyHz;
		final String mode;

		Snapshot(String sessionId, String reference, String callsign,
				long frequencyHz, String mode) {
			// clean trims, uppercases and turns null into "", so session ids compare equal to the
			// spotter's cleaned sessionId.
			this.sessionId = clean(sessionId);
			this.reference = clean(reference);
			this.callsign = clean(callsign);
			this.frequencyHz = frequencyHz;
			this.mode = clean(mode);
		}

		PotaSpotPoster.Request liveRequest() {
			return new PotaSpotPoster.Request(callsign, frequencyHz, reference, mode,
					"BelleTo automatic activation spot");
		}

		PotaSpotPoster.Request qrtRequest() {
			return new PotaSpotPoster.Request(callsign, frequencyHz, reference, mode,
					"QRT");
		}
	}

	/**
	 * Copy of the spotter's fields, handed to the host and to callers so they never read live
	 * mutable state.
	 */
	static final class State {
		final String sessionId;
		final boolean enabled;
		final boolean onAir;
		final boolean inFlight;
		final long lastSuccessMillis;
		final String lastSignature;
		final String status;
		final PotaSpotPoster.Request pendingQrt;

		State(String sessionId, boolean enabled, boolean onAir, boolean inFlight,
				long lastSuccessMillis, String lastSignature, String status,
				PotaSpotPoster.Request pendingQrt) {
			this.sessionId = sessionId;
			this.enabled = enabled;
			this.onAir = onAir;
			this.inFlight = inFlight;
			this.lastSuccessMillis = lastSuccessMillis;
			this.lastSignature = lastSignature;
			this.status = status;
			this.pendingQrt = pendingQrt;
		}
	}

	private final Clock clock;
	private final Online online;
	private final Poster poster;
	private final Host host;
	private final Executor executor;
	private final ExecutorService ownedExecutor;
	private String sessionId = "";
	private boolean enabled;
	private boolean onAir;
	private boolean inFlight;
	private long lastSuccessMillis;
	/**
	 * Earliest clock time for the next attempt; 0 means no wait.
	 */
	private long nextAttemptMillis;
	/**
	 * Set after a blocked or failed live attempt, so tick waits for nextAttemptMillis even when
	 * the spot is already stale.
	 */
	private boolean liveRetryPending;
	private String lastSignature = "";
	/**
	 * The last live request that was posted; end builds the QRT from it so the QRT carries the
	 * posted frequency and mode.
	 */
	private PotaSpotPoster.Request lastLiveRequest;
	/**
	 * A QRT still to be posted. tick serves it before any live spot, and postPendingQrt compares
	 * it by identity.
	 */
	private PotaSpotPoster.Request pendingQrt;
	private String status = "Off";
	/**
	 * Bumped by start, restore, end and close. Live post callbacks compare the value they captured
	 * and drop results from an older lifecycle.
	 */
	private int generation;
	/**
	 * Once set, ticks do nothing and post callbacks drop their results.
	 */
	private boolean closed;

	PotaActivationSpotter(Clock clock, Online online, Poster poster, Host host) {
		this(clock, online, poster, host, null);
	}

	PotaActivationSpotter(Clock clock, Online online, Poster poster, Host host,
			Executor executor) {
		this.clock = clock;
		this.online = online;
		this.poster = poster;
		this.host = host;
		if (executor == null) {
			// With no executor supplied, a daemon single-thread executor is created and owned
			// here, and close shuts it down.
			ownedExecutor = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "pota-activation-spotter");
				t.setDaemon(true);
				return t;
			});
			this.executor = ownedExecutor;
		} else {
			ownedExecutor = null;
			this.executor = executor;
		}
	}

	synchronized void start(String newSessionId, boolean newEnabled) {
		generation++;
		sessionId = clean(newSessionId);
		enabled = newEnabled;
		onAir = false;
		// A queued QRT whose post is still running keeps inFlight set.
		inFlight = inFlight && pendingQrt != null;
		lastSuccessMillis = 0L;
		nextAttemptMillis = 0L;
		liveRetryPending = false;
		lastSignature = "";
		lastLiveRequest = null;
		// A fresh session starts off the air; the first successful transmission moves it on air.
		status = enabled ? "Armed · waiting for first TX" : "Off";
		publishState();
	}

	synchronized void restore(String restoredSessionId, boolean restoredEnabled,
			boolean restoredOnAir, long restoredLastSuccessMillis,
			String restoredLastSignature) {
		restore(restoredSessionId, restoredEnabled, restoredOnAir, restoredLastSuccessMillis,
				restoredLastSignature, null);
	}

	synchronized void restore(String restoredSessionId, boolean restoredEnabled,
			boolean restoredOnAir, long restoredLastSuccessMillis,
			String restoredLastSignature, PotaSpotPoster.Request restoredPendingQrt) {
		generation++;
		sessionId = clean(restoredSessionId);
		enabled = restoredEnabled;
		onAir = restoredOnAir;
		inFlight = false;
		// A negative value becomes 0, which the rest of the class reads as never posted.
		lastSuccessMillis = Math.max(0L, restoredLastSuccessMillis);
		lastSignature = restoredLastSignature == null ? "" : restoredLastSignature;
		// Rebuilds the posted request from its signature, so an end after a restore can still send
		// a QRT at the posted frequency; a malformed signature gives null.
		lastLiveRequest = liveRequestFromSignature(lastSignature);
		pendingQrt = restoredPendingQrt;
		nextAttemptMillis = 0L;
		liveRetryPending = false;
		// A pending QRT takes precedence, then disabled, then on air with or without a past
		// success.
		status = pendingQrt != null ? "QRT pending"
				: !enabled ? "Off"
				: onAir ? (lastSuccessMillis > 0L ? "Active" : "Waiting to post")
				: "Armed · waiting for first TX";
		publishState();
	}

	void onSuccessfulTransmission(Snapshot snapshot) {
		synchronized (this) {
			// The snapshot must belong to the current session, the spotter must be enabled and
			// open, and the first success flips it on air before tick can post.
			if (!accept(snapshot) || !enabled || closed) return;
			if (!onAir) {
				onAir = true;
				status = "Waiting to post";
				publishState();
			}
		}
		tick(snapshot);
	}

	void tick(Snapshot snapshot) {
		PotaSpotPoster.Request request;
		int requestGeneration;
		synchronized (this) {
			// A pending QRT is handled first whatever the snapshot, and no live spot is posted
			// while it remains queued.
			if (pendingQrt != null && !inFlight && !closed) {
				long now = clock.nowMillis();
				if (now < nextAttemptMillis) return;
				if (!online.available()) {
					status = "QRT pending · waiting for Internet";
					nextAttemptMillis = now + RETRY_MILLIS;
					publishState();
					return;
				}
				inFlight = true;
				status = "Posting QRT…";
				PotaSpotPoster.Request qrtRequest = pendingQrt;
				int qrtGeneration = generation;
				publishState();
				executor.execute(() -> postPendingQrt(qrtRequest, qrtGeneration, null));
				return;
			}
			// Live posting needs a matching session, enabled, on air, no post running and not
			// closed.
			if (!accept(snapshot) || !enabled || !onAir || inFlight || closed) return;
			long now = clock.nowMillis();
			if (liveRetryPending && now < nextAttemptMillis) return;
			String signature;
			try {
				request = snapshot.liveRequest();
				signature = request.signature();
			} catch (RuntimeException e) {
				status = e.getMessage();
				liveRetryPending = true;
				nextAttemptMillis = now + RETRY_MILLIS;
				publishState();
				return;
			}
			boolean changed = !signature.equals(lastSignature);
			// Example: with a last success at 0 and now at 1,500,000 ms, 1,500,000 >=
			// REFRESH_MILLIS, so the spot is stale and gets reposted.
			boolean stale = lastSuccessMillis <= 0L
					|| now - lastSuccessMillis >= REFRESH_MILLIS;
			if (!changed && !stale) return;
			// Before the first success, or for an unchanged spot, wait for the
			// scheduled attempt; a changed spot after a success posts at once.
			if (now < nextAttemptMillis && (lastSuccessMillis <= 0L || !changed))
				return;
			if (!online.available()) {
				status = "Waiting for Internet";
				liveRetryPending = true;
				nextAttemptMillis = now + RETRY_MILLIS;
				publishState();
				return;
			}
			// inFlight blocks further ticks until postLive or its failure path clears it.
			inFlight = true;
			status = lastSuccessMillis <= 0L ? "Posting…"
					: (changed ? "Updating…" : "Refreshing…");
			// The captured generation lets postLive drop its result if start, restore, end or
			// close ran meanwhile.
			requestGeneration = generation;
			publishState();
		}
		// The post runs outside the lock, so the network call never holds the monitor.
		executor.execute(() -> postLive(request, requestGeneration));
	}

	void end(Snapshot snapshot, Completion completion) {
		PotaSpotPoster.Request request;
		int requestGeneration;
		synchronized (this) {
			// Bumping the generation first makes any running live post discard its result;
			// shouldPost is computed before the fields are reset.
			generation++;
			boolean shouldPost = acceptSession(snapshot) && enabled && onAir && !closed;
			PotaSpotPoster.Request postedRequest = lastLiveRequest;
			sessionId = "";
			enabled = false;
			onAir = false;
			inFlight = false;
			lastSuccessMillis = 0L;
			nextAttemptMillis = 0L;
			liveRetryPending = false;
			lastSignature = "";
			status = "Off";
			publishState();
			// Without a matching, enabled, on-air session there is nothing to retract, and the
			// completion reports false.
			if (!shouldPost) {
				complete(completion, false, "No live POTA spot required QRT.");
				return;
			}
			try {
				// Same frequency/activator/mode as the posted spot, but only the comment changes.
				request = postedRequest == null ? snapshot.qrtRequest()
						: new PotaSpotPoster.Request(postedRequest.callsign,
								postedRequest.frequencyHz, postedRequest.reference,
								postedRequest.mode, "QRT");
			} catch (RuntimeException e) {
				// State is already reset and no QRT is queued, so the failure reaches only the
				// completion.
				complete(completion, false, e.getMessage());
				return;
			}
			lastLiveRequest = null;
			pendingQrt = request;
			status = "QRT pending";
			// inFlight is set before the lock is released, so a tick running between the two
			// blocks cannot post the same QRT.
			inFlight = true;
			requestGeneration = generation;
			publishState();
		}
		synchronized (this) {
			// When offline, inFlight is cleared so a later tick, after RETRY_MILLIS, picks the
			// queued QRT up again.
			if (!online.available()) {
				inFlight = false;
				nextAttemptMillis = clock.nowMillis() + RETRY_MILLIS;
				status = "QRT pending · waiting for Internet";
				publishState();
				complete(completion, false, "Offline; POTA QRT queued for retry.");
				return;
			}
			inFlight = true;
			status = "Posting QRT…";
			publishState();
		}
		// The completion is called from postPendingQrt once the post succeeds or fails.
		executor.execute(() -> postPendingQrt(request, requestGeneration, completion));
	}

	/** Lets an explicit Spot Now request bypass the retry and refresh delays. */
	synchronized void forceNow() {
		nextAttemptMillis = 0L;
		lastSuccessMillis = 0L;
		liveRetryPending = false;
	}

	/** Marks the live spot as seen in the polled feed without another post. */
	synchronized void confirmVisible(String signature) {
		// Confirms only the current live signature while enabled and on air, and only once,
		// because the verified status is not set again.
		if (signature == null || signature.isEmpty() || !signature.equals(lastSignature)
				|| !enabled || !onAir || status.contains("verified")) return;
		status = "Active · verified in feed";
		publishState();
	}

	synchronized State state() { return stateLocked(); }

	private void postLive(PotaSpotPoster.Request request, int requestGeneration) {
		try {
			poster.post(request);
			synchronized (this) {
				// A result from an older generation or after close is dropped, leaving the newer
				// state untouched.
				if (requestGeneration != generation || closed) return;
				inFlight = false;
				lastSuccessMillis = clock.nowMillis();
				// The next unchanged refresh becomes due REFRESH_MILLIS after this success.
				nextAttemptMillis = lastSuccessMillis + REFRESH_MILLIS;
				liveRetryPending = false;
				lastSignature = request.signature();
				lastLiveRequest = request;
				status = "Active";
				host.diagnostic("POTA auto-spot posted: " + request.signature());
				publishState();
			}
		} catch (Exception e) {
			synchronized (this) {
				if (requestGeneration != generation || closed) return;
				inFlight = false;
				nextAttemptMillis = clock.nowMillis() + RETRY_MILLIS;
				liveRetryPending = true;
				status = "Retrying · " + e.getMessage();
				host.diagnostic("POTA auto-spot failed: " + e.getMessage());
				publishState();
			}
		}
	}

	private void postPendingQrt(PotaSpotPoster.Request request, int requestGeneration,
			Completion completion) {
		try {
			poster.post(request);
			synchronized (this) {
				// Compared by identity rather than generation, so a QRT survives start; a restore
				// or end that replaced or cleared pendingQrt makes this result stale.
				if (closed || pendingQrt != request) return;
				inFlight = false;
				pendingQrt = null;
				nextAttemptMillis = 0L;
				status = enabled ? (onAir ? "Active" : "Armed · waiting for first TX") : "Off";
				host.diagnostic("POTA auto-spot QRT posted: " + request.signature());
				publishState();
			}
			// The completion runs outside the lock, so its callback cannot hold the spotter's
			// monitor.
			complete(completion, true, "POTA QRT posted.");
		} catch (Exception e) {
			synchronized (this) {
				if (closed || pendingQrt != request) return;
				inFlight = false;
				if (e instanceof IllegalArgumentException) {
					// A malformed queued request cannot be repaired by Internet
					// returning; clear it instead of retrying the same payload forever.
					pendingQrt = null;
					nextAttemptMillis = 0L;
					status = enabled ? (onAir ? "Active"
							: "Armed · waiting for first TX") : "Off";
				} else {
					// Any other failure keeps the QRT queued, and tick retries it after
					// RETRY_MILLIS.
					nextAttemptMillis = clock.nowMillis() + RETRY_MILLIS;
					status = "QRT pending · retrying";
				}
				host.diagnostic("POTA auto-spot QRT failed: " + e.getMessage());
				publishState();
			}
			complete(completion, false, e instanceof IllegalArgumentException
					? "POTA QRT rejected and will not retry: " + e.getMessage()
					: "POTA QRT queued after failure: " + e.getMessage());
		}
	}

	private static PotaSpotPoster.Request liveRequestFromSignature(String signature) {
		if (signature == null || signature.trim().isEmpty()) return null;
		// Expects exactly callsign|reference|hz|mode; for example field 2 "7074000" parses to
		// 7,074,000 Hz, and a non-numeric field gives null.
		String[] p = signature.split("\\|", -1);
		if (p.length != 4) return null;
		try {
			long hz = Long.parseLong(p[2]);
			// Empty fields or a frequency of zero or less make the signature unusable, so no
			// request is rebuilt.
			if (clean(p[0]).isEmpty() || clean(p[1]).isEmpty() || hz <= 0
					|| clean(p[3]).isEmpty()) return null;
			return new PotaSpotPoster.Request(p[0], hz, p[1], p[3],
					"BelleTo automatic activation spot");
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private synchronized boolean accept(Snapshot snapshot) {
		return acceptSession(snapshot) && !sessionId.isEmpty();
	}

	private boolean acceptSession(Snapshot snapshot) {
		// An empty current session never matches, not even an empty snapshot id.
		return snapshot != null && !sessionId.isEmpty() && sessionId.equals(snapshot.sessionId);
	}

	/**
	 * Called with the lock held, so Host.onStateChanged runs inside the monitor and a slow host
	 * delays every other spotter call.
	 */
	private void publishState() { host.onStateChanged(stateLocked()); }

	private State stateLocked() {
		return new State(sessionId, enabled, onAir, inFlight, lastSuccessMillis,
				lastSignature, status, pendingQrt);
	}

	private static void complete(Completion completion, boolean posted, String detail) {
		if (completion != null) completion.finished(posted, detail);
	}

	private static String clean(String value) {
		return value == null ? "" : value.trim().toUpperCase(Locale.US);
	}

	@Override
	public synchronized void close() {
		// Closing bumps the generation and sets closed, so both kinds of callback drop their
		// results.
		closed = true;
		generation++;
		// close posts no QRT. A running post may be interrupted, and any result is dropped by the
		// closed flag.
		if (ownedExecutor != null) ownedExecutor.shutdownNow();
	}
}
