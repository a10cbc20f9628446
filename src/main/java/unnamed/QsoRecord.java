/*
 * Holds one QSO attempt and converts it to and from JSON. The constructor normalizes the callsign
 * and fills defaults. fromJson validates the stored identity fields, rejects incomplete entries
 * and then restores the mutable progress fields. toJson writes every field back under the same
 * keys.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class QsoRecord
  {
    public final String callsign;
    public final FtMode mode;
    public final Band band;
    public final int baseScore;
    public final int score;
    public final String confidence;
    public final String features;
    public final long startedMillis;
    public long lastUpdatedMillis;
    public long endedMillis;
    public int retries;
    public boolean replyObserved;
    public boolean completed;
    public String outcome = "active";

    public QsoRecord(String callsign, FtMode mode, Band band, int baseScore, int score,
              String confidence, String features, long startedMillis)
      {
        this.callsign = LikelihoodTracker.normalizeCall(callsign);
        this.mode = mode;
        this.band = band;
        this.baseScore = baseScore;
        this.score = score;
        // A null confidence becomes "LOW" and null features become an empty string; the other
        // arguments are stored unchecked.
        this.confidence = confidence == null ? "LOW" : confidence;
        this.features = features == null ? "" : features;
        this.startedMillis = startedMillis;
        // A new record counts as updated at its start time.
        this.lastUpdatedMillis = startedMillis;
      }

    public static QsoRecord fromJson(JSONObject o)
      {
        if (o == null)
          return null;
        String call = LikelihoodTracker.normalizeCall(o.optString("callsign", ""));
        FtMode mode;
        Band band;

        try
          {
            // An unknown or empty name makes valueOf throw IllegalArgumentException, which is
            // caught here so the entry is rejected below instead of failing the load.
            mode = FtMode.valueOf(o.optString("mode", ""));
          }
        catch (RuntimeException e)
          {
            mode = null;
          }

        try
          {
            band = Band.valueOf(o.optString("band", ""));
          }
        catch (RuntimeException e)
          {
            band = null;
          }

        long started = o.optLong("startedMillis", 0L);

        // Example: a missing startedMillis reads as 0 and the entry yields null, as does an empty
        // callsign or an unparsed mode or band.
        if (call.isEmpty() || mode == null || band == null || started <= 0L)
          return null;

        QsoRecord r = new QsoRecord(call, mode, band,
            o.optInt("baseScore", 50), o.optInt("score", 50),
            o.optString("confidence", "LOW"), o.optString("features", ""),
            started);
        // lastUpdatedMillis falls back to the start time, as in the constructor.
        r.lastUpdatedMillis = o.optLong("lastUpdatedMillis", started);
        r.endedMillis = o.optLong("endedMillis", 0L);
        // Negative stored retries clamp to zero, e.g. -3 becomes 0.
        r.retries = Math.max(0, o.optInt("retries", 0));
        r.replyObserved = o.optBoolean("replyObserved", false);
        r.completed = o.optBoolean("completed", false);
        r.outcome = o.optString("outcome", "active");
        return r;
      }

    public final JSONObject toJson()
      {
        try
          {
            // A null mode or band is written as an empty string, which fromJson rejects, so such a
            // record reads back as null.
            return new JSONObject().put("callsign", callsign)
                .put("mode", mode == null ? "" : mode.name())
                .put("band", band == null ? "" : band.name())
                .put("baseScore", baseScore).put("score", score)
                .put("confidence", confidence).put("features", features)
                .put("startedMillis", startedMillis)
                .put("lastUpdatedMillis", lastUpdatedMillis)
                .put("endedMillis", endedMillis).put("retries", retries)
                .put("replyObserved", replyObserved)
                .put("completed", completed).put("outcome", outcome);
          }
        catch (JSONException e)
          {
            // On failure the caller receives an empty object with none of the fields.
            return new JSONObject();
          }
      }

    }
