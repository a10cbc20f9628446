/*
 * Keeps at most one QSO tracked against a likelihood estimate and, when it ends, folds the result
 * into per-bucket attempt and success counts and a capped history list. begin opens a record,
 * markReply notes a reply, and cancel or finish close it. Each of these changes calls persist,
 * which hands the whole state as one JSON string to LikelihoodSaver. The constructor reloads that
 * string from SharedPreferences, so a QSO left open resumes or is timed out on start.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Tracks the active QSO's predicted likelihood and persists calibration and outcome history. */
public final class LikelihoodTracker implements AutoCloseable {
  public final Consumer<String> logger;
  public final LikelihoodSaver store;

  public IgnoreMap calibration = new IgnoreMap(3);
  public JSONArray history = new JSONArray();
  public QsoRecord active;

  public LikelihoodTracker(
      SharedPreferences preferences,
      SwitchedCallback workPolicy,
      Consumer<String> logger,
      long nowMillis) {
    // Preferences are a precondition: both the saver and the load below read from them.
    if (preferences == null) {
      GeoUtils.illegal("Likelihood preferences are required.");
    }
    this.logger = logger;
    this.store = new LikelihoodSaver(preferences, workPolicy, logger);

    try {
      // The stored string has the shape persist writes: calibration, history and an optional
      // active record.
      String raw = preferences.getString("qso_likelihood_calibration_v1", "");
      if (raw != null && !raw.isEmpty()) {
        JSONObject value = new JSONObject(raw);
        calibration = IgnoreMap.parseStats(value.optJSONArray("calibration"));
        JSONArray history = value.optJSONArray("history");
        this.history = history == null ? new JSONArray() : history;
        active = QsoRecord.fromJson(value.optJSONObject("active"));
      }
    } catch (RuntimeException | JSONException ex) {
      // Any parse failure discards all three parts together, so the tracker never runs with
      // half-loaded state.
      calibration = new IgnoreMap(3);
      history = new JSONArray();
      active = null;
      String message = ex.getMessage();
      if (message == null || message.trim().isEmpty()) message = ex.getClass().getSimpleName();
      this.logger.accept("QSO likelihood state unavailable; starting clean: " + message.trim());
    }

    // A QSO left active for more than ten minutes before a restart is closed as failed.
    if (active != null
        && nowMillis >= active.startedMillis
        && nowMillis - active.startedMillis > 600_000L) {
      finish(false, "restart-timeout", 0, nowMillis);
    }
  }

  public final synchronized void begin(
      String callsign, FtMode mode, Band band, QsoLikelihood estimate, long nowMillis) {
    // An unavailable estimate or a blank call is ignored; the same call already active keeps its
    // original record and start time, while a different call first closes the old one as a failed
    // "superseded" attempt.
    if (!estimate.available) return;
    String normalized = normalizeCall(callsign);
    if (normalized.isEmpty()) return;
    if (active != null && active.callsign.equals(normalized)) return;
    if (active != null) finish(false, "superseded", 0, nowMillis);
    active =
        new QsoRecord(
            normalized,
            mode,
            band,
            estimate.lowerBound,
            estimate.likelihoodPercent,
            CodeUtils.priorityName(estimate.confidenceLevel),
            estimate.evidence,
            nowMillis);
    persist();
  }

  public final synchronized void markReply(long nowMillis, String callsign) {
    if (!isActiveFor(callsign)) return;
    active.replyObserved = true;
    // lastUpdatedMillis never moves backward when a call arrives with an older clock.
    active.lastUpdatedMillis = Math.max(active.lastUpdatedMillis, nowMillis);
    persist();
  }

  public final void cancel(int retries, long nowMillis, String callsign, String outcome) {
    synchronized (this) {
      // A null or different call matches nothing, so a late cancel for an already finished QSO has
      // no effect.
      if (!isActiveFor(callsign)) return;
      finish(false, outcome, retries, nowMillis);
    }
  }

  public final boolean isActiveFor(String callsign) {
    // Not synchronized itself; the callers here hold the tracker lock. A record begun here never
    // has an empty call, so a null callsign, normalized to "", cannot match it.
    return active != null && active.callsign.equals(normalizeCall(callsign));
  }

  /**
   * Callers hold the tracker lock, except the constructor; the calibration map is updated under
   * its own lock.
   */
  public final void finish(boolean completed, String outcome, int retries, long nowMillis) {
    QsoRecord record = active;
    if (record == null) return;
    record.completed = completed;
    record.outcome = outcome;
    // Negative retries count as zero, and the end time is never earlier than the start.
    record.retries = Math.max(0, retries);
    record.lastUpdatedMillis = record.endedMillis = Math.max(record.startedMillis, nowMillis);
    // Count the attempt in its bucket, moving it to the newest position and keeping at most 160 buckets.
    synchronized (calibration) {
      String key = IgnoreMap.formatKey(record.mode, record.band, record.baseScore);
      AttemptStats bucket = (AttemptStats) calibration.entries.remove(key);
      if (bucket == null) bucket = new AttemptStats();
      bucket.attempts++;
      if (completed) bucket.successes++;
      calibration.entries.put(key, bucket);
      while (calibration.entries.size() > 160) {
        // With 161 buckets, the one first in the key order is removed, leaving 160.
        calibration.entries.remove(calibration.entries.keySet().iterator().next());
      }
    }
    history.put(record.toJson());
    while (history.length() > 250) history.remove(0);
    // Clearing active before persist keeps the finished QSO out of the saved active slot.
    active = null;
    logger.accept(
        "QSO likelihood outcome: call="
            + record.callsign
            + " predicted="
            + record.score
            + "% completed="
            + completed
            + " replyObserved="
            + record.replyObserved
            + " retries="
            + record.retries
            + " outcome="
            + record.outcome);
    persist();
  }

  public final void persist() {
    try {
      JSONObject root =
          new JSONObject()
              .put("version", 1)
              .put("calibration", calibration.toJson())
              .put("history", history);
      // The active key is left out entirely when no QSO is in progress.
      if (active != null) root.put("active", active.toJson());
      store.scheduleSave(root.toString());
    } catch (RuntimeException | JSONException ex) {
      String message = ex.getMessage();
      if (message == null || message.trim().isEmpty()) message = ex.getClass().getSimpleName();
      // On failure the in-memory state is left as it was, so the next successful persist writes
      // all of it.
      logger.accept("QSO likelihood state write failed; retained in memory: " + message.trim());
    }
  }

  public static String normalizeCall(String callsign) {
    // Locale.US keeps uppercasing independent of the device locale, so the same call always yields
    // the same key.
    return callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
  }

  @Override
  public final void close() throws InterruptedException {
    // Delegates to the saver, which may block and throw InterruptedException.
    store.close();
  }
}
