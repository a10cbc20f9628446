/*
 * Adapts the app's activity sessions into calls on a PotaActivationSpotter. A Snapshot is built
 * only for an active POTA session; any other session reaches the spotter as null, which it rejects
 * for live posting and for QRT. restore goes through the session store and start arms the spotter.
 * tick feeds a periodic snapshot and then checks the polled spot list to mark the posted spot as
 * visible. end hands the last spot over for QRT with a completion callback.
 */
package app.belleto.app;

import java.util.List;

/** Turns activity sessions into POTA activation spotter snapshots. */
final class PotaActivationController implements AutoCloseable {
	private final PotaActivationSpotter spotter;
	private final PotaSpotSessionStore sessions;

	PotaActivationController(PotaActivationSpotter spotter, PotaSpotSessionStore sessions) {
		this.spotter = spotter;
		this.sessions = sessions;
	}

	void restore(ActivitySession session) {
		sessions.restore(spotter, session);
	}

	void start(ActivitySession session, boolean automaticSpot) {
		// A null session counts as a normal one, so automatic spotting is enabled only for an
		// active POTA session with automaticSpot set.
		ActivitySession safe = session == null ? ActivitySession.normal() : session;
		spotter.start(safe.id,
				safe.kind == ActivityKind.POTA && safe.isActive() && automaticSpot);
	}

	PotaActivationSpotter.State state() {
		return spotter.state();
	}

	void requestSpotNow(ActivitySession session, String callsign, long frequencyHz, String mode) {
		// forceNow clears lastSuccessMillis and the retry timers, so the following tick sees the
		// spot as stale and posts at once if online.
		spotter.forceNow();
		spotter.tick(snapshot(session, callsign, frequencyHz, mode));
	}

	void tick(ActivitySession session, String callsign, long frequencyHz, String mode, List<PotaSpot> visibleSpots) {
		spotter.tick(snapshot(session, callsign, frequencyHz, mode));
		confirmVisible(visibleSpots);
	}

	void noteSuccessfulTransmission(ActivitySession session, String callsign, long frequencyHz, String mode) {
		spotter.onSuccessfulTransmission(snapshot(session, callsign, frequencyHz, mode));
	}

	void end(ActivitySession session, String callsign, long frequencyHz, String mode,
			PotaActivationSpotter.Completion completion) {
		spotter.end(snapshot(session, callsign, frequencyHz, mode), completion);
	}

	private void confirmVisible(List<PotaSpot> visibleSpots) {
		PotaActivationSpotter.State state = spotter.state();
		// Only an enabled, on-air spotter with a posted signature can be confirmed; a null feed
		// list is skipped.
		if (!state.enabled || !state.onAir || state.lastSignature.isEmpty() || visibleSpots == null)
			return;
		// The spotter's liveRequestFromSignature reads field 0 as callsign and field 1 as
		// reference; -1 keeps trailing empty fields.
		String[] last = state.lastSignature.split("\\|", -1);
		if (last.length < 2) return;
		for (PotaSpot spot : visibleSpots) {
			if (spot != null && last[0].equals(spot.activator)
					&& last[1].equals(spot.reference)) {
				spotter.confirmVisible(state.lastSignature);
				return;
			}
		}
	}

	private static PotaActivationSpotter.Snapshot snapshot(ActivitySession session,
			String callsign, long frequencyHz, String mode) {
		ActivitySession safe = session == null ? ActivitySession.normal() : session;
		// Returning null here makes the spotter reject live posts and QRT for this call.
		if (safe.kind != ActivityKind.POTA || !safe.isActive()) return null;
		return new PotaActivationSpotter.Snapshot(safe.id,
				ActivityReferences.primary(safe.reference), callsign, frequencyHz, mode);
	}

	@Override
	public void close() {
		spotter.close();
	}
}
