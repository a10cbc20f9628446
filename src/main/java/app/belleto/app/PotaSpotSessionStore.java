/*
 * Persists the activation spotter's state in SharedPreferences and hands it back on restore. The
 * saved session fields count only when the current activity is a POTA session with the same id;
 * otherwise defaults go back in their place. A pending QRT request is stored as separate fields
 * and rebuilt whatever the session check says.
 */
package app.belleto.app;

import android.content.SharedPreferences;

final class PotaSpotSessionStore {
  private static final String SESSION_ID = "pota_spot_session_id";
  private static final String ENABLED = "pota_auto_spot_session";
  private static final String ON_AIR = "pota_spot_on_air";
  private static final String LAST_SUCCESS = "pota_spot_last_success_ms";
  private static final String LAST_SIGNATURE = "pota_spot_last_signature";
  private static final String PENDING_CALL = "pota_pending_qrt_call";
  private static final String PENDING_REFERENCE = "pota_pending_qrt_reference";
  private static final String PENDING_FREQUENCY = "pota_pending_qrt_frequency";
  private static final String PENDING_MODE = "pota_pending_qrt_mode";

  private final SharedPreferences preferences;

  PotaSpotSessionStore(SharedPreferences preferences) {
    this.preferences = preferences;
  }

  /**
   * Writes every key in one editor and applies it asynchronously; an absent pending request is
   * stored as empty strings and zero frequency, which restore reads back as none.
   */
  void save(PotaActivationSpotter.State state) {
    final PotaSpotPoster.Request pending = state.pendingQrt;
    preferences.edit()
        .putString(SESSION_ID, state.sessionId)
        .putBoolean(ENABLED, state.enabled)
        .putBoolean(ON_AIR, state.onAir)
        .putLong(LAST_SUCCESS, state.lastSuccessMillis)
        .putString(LAST_SIGNATURE, state.lastSignature)
        .putString(PENDING_CALL, pending == null ? "" : pending.callsign)
        .putString(PENDING_REFERENCE, pending == null ? "" : pending.reference)
        .putLong(PENDING_FREQUENCY, pending == null ? 0L : pending.frequencyHz)
        .putString(PENDING_MODE, pending == null ? "" : pending.mode)
        .apply();
  }

  void restore(PotaActivationSpotter spotter, ActivitySession session) {
    if (spotter == null) return;
    // A null session is treated as the normal activity, which fails the POTA check.
    final ActivitySession current = session == null ? ActivitySession.normal() : session;
    final boolean samePotaSession = current.kind == ActivityKind.POTA
        && current.id.equals(preferences.getString(SESSION_ID, ""));
    final String pendingCall = preferences.getString(PENDING_CALL, "");
    final String pendingReference = preferences.getString(PENDING_REFERENCE, "");
    final long pendingFrequency = preferences.getLong(PENDING_FREQUENCY, 0L);
    final String pendingMode = preferences.getString(PENDING_MODE, "");
    // Any empty field or a non-positive frequency means no pending request; a rebuilt one always
    // gets the comment QRT, since comments are not stored.
    final PotaSpotPoster.Request pending = pendingCall.isEmpty()
        || pendingReference.isEmpty()
        || pendingFrequency <= 0
        || pendingMode.isEmpty()
        ? null
        : new PotaSpotPoster.Request(
            pendingCall, pendingFrequency, pendingReference, pendingMode, "QRT");
    // For a different or non-POTA session, the id, flags, timestamp and signature go back as
    // empty, false or zero.
    spotter.restore(
        samePotaSession ? current.id : "",
        samePotaSession && preferences.getBoolean(ENABLED, false),
        samePotaSession && preferences.getBoolean(ON_AIR, false),
        samePotaSession ? preferences.getLong(LAST_SUCCESS, 0L) : 0L,
        samePotaSession ? preferences.getString(LAST_SIGNATURE, "") : "",
        pending);
  }
}
