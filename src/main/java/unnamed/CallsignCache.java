/*
 * Keeps up to 1500 normalized callsigns in insertion order and loads them from a newline-separated
 * string in SharedPreferences. The database constructor loads that string and then submits a
 * warm-up task through cacheTask. addCallsign inserts one callsign and hands it to
 * persistCallsigns. persistCallsigns rewrites the preferences string when there is no database;
 * otherwise it submits a database write, and falls back to preferences if submission returns null.
 */
package unnamed;

import android.content.SharedPreferences;

import app.belleto.app.LocalCacheDatabase;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public final class CallsignCache {
  private static final String KEY_CALLSIGNS = "callsign_hash_dictionary";
  private static final int MAX_CALLSIGNS = 1500;
  /**
   * Insertion order doubles as age, so the first element is the oldest and is evicted first.
   */
  public final LinkedHashSet<String> callsigns = new LinkedHashSet<>();
  public final SharedPreferences preferences;
  public final Consumer<String> errorSink;
  public final LocalCacheDatabase database;
  public final CacheStore cacheStore;
  public final SwitchedCallback cacheTask;
  public final boolean databaseEnabled;
  public long writeCount;

  public CallsignCache(LocalCacheDatabase database, SharedPreferences preferences, Consumer<String> errorSink, SwitchedCallback cacheTask) {
    this.database = database;
    this.cacheStore = database.callsignCacheDao();
    this.preferences = preferences;
    this.errorSink = errorSink;
    databaseEnabled = true;
    this.cacheTask = cacheTask;
    loadCallsigns();
    cacheTask.submitTask("local-callsign-cache-warm", new DispatchRunnable4(9, this), new TaskRunner2(8, this));
  }

  public synchronized void loadCallsigns() {
    // A missing key reads as the empty string, which splits into a single empty entry that
    // normalization rejects.
    String raw = preferences == null ? "" : preferences.getString(KEY_CALLSIGNS, "");
    if (raw == null) {
      return;
    }
    for (String value : raw.split("\\n")) {
      insertCallsign(value);
    }
  }

  /**
   * Returns the normalized callsign when it is newly added, or "" when it is invalid or already
   * present; a duplicate keeps its original position.
   */
  public String insertCallsign(String value) {
    final String callsign = normalizeCallsign(value);
    if (callsign.isEmpty() || callsigns.contains(callsign)) {
      return "";
    }
    callsigns.add(callsign);
    // Example: adding the 1,501st callsign removes the oldest one.
    while (callsigns.size() > MAX_CALLSIGNS) {
      callsigns.remove(callsigns.iterator().next());
    }
    return callsign;
  }

  public synchronized void addCallsign(String value) {
    final String callsign = insertCallsign(value);
    if (!callsign.isEmpty()) {
      persistCallsigns(List.of(callsign));
    }
  }

  public void persistCallsigns(List<String> pending) {
    if (pending == null || pending.isEmpty()) {
      return;
    }
    // Without a database, the whole set is written back to preferences, not just the pending
    // entries.
    if (database == null || cacheStore == null) {
      if (preferences != null) {
        preferences.edit().putString(KEY_CALLSIGNS, String.join("\n", callsigns)).apply();
      }
      return;
    }
    if (!databaseEnabled) {
      writeCallsignsAsync(pending, joinCallsigns());
      return;
    }
    // The pending list and the joined set are copied now, so the task writes this state and the
    // fallback matches it.
    final List<String> toPersist = new ArrayList<>(pending);
    final String fallbackValue = joinCallsigns();
    // A null from submitTask means the write was not scheduled, so the whole set goes to
    // preferences instead.
    if (cacheTask.submitTask("local-callsign-cache-write", new TaskRunnable4(this, toPersist, fallbackValue, 1), new SwitchedCallback(3, this, fallbackValue)) == null) {
      saveFallback(fallbackValue);
    }
  }

  public synchronized String joinCallsigns() {
    return String.join("\n", callsigns);
  }

  /**
   * Runs the write inside a database transaction; if that throws, the error's class is reported
   * and the full-set fallback string is saved to preferences.
   */
  public void writeCallsignsAsync(List<String> pending, String fallbackValue) {
    try {
      database.runInTransaction(new WorkTask(7, new DispatchTask(13, this, pending)));
    } catch (RuntimeException | LinkageError error) {
      errorSink.accept("LOCAL_CACHE|dataset=CALLSIGN|event=WRITE_FAILED|error=" + error.getClass().getSimpleName());
      saveFallback(fallbackValue);
    }
  }

  public void saveFallback(String fallbackValue) {
    if (preferences == null) {
      return;
    }
    try {
      preferences.edit().putString(KEY_CALLSIGNS, fallbackValue == null ? "" : fallbackValue).apply();
    } catch (RuntimeException error) {
      errorSink.accept("LOCAL_CACHE|dataset=CALLSIGN|event=FALLBACK_WRITE_FAILED|error=" + error.getClass().getSimpleName());
    }
  }

  /**
   * Trims, uppercases in the US locale and strips one pair of angle brackets. It then rejects
   * empty strings, anything over 11 characters, "..." and any character other than A to Z, a
   * digit, '/' or a space. Example: " <k1abc/p> " becomes "K1ABC/P".
   */
  public static String normalizeCallsign(String value) {
    String normalized = value == null ? "" : value.trim().toUpperCase(Locale.US);
    if (normalized.startsWith("<") && normalized.endsWith(">")) {
      normalized = normalized.substring(1, normalized.length() - 1);
    }
    if (normalized.isEmpty() || normalized.length() > 11 || normalized.equals("...")) {
      return "";
    }
    for (int i = 0; i < normalized.length(); ++i) {
      final char c = normalized.charAt(i);
      if (c != '/' && c != ' ' && !Character.isDigit(c) && (c < 'A' || c > 'Z')) {
        return "";
      }
    }
    return normalized;
  }

  /**
   * Preferences-only variant; with no database, every persist rewrites the preferences string
   * directly.
   */
  public CallsignCache(SharedPreferences preferences, Consumer<String> errorSink) {
    cacheTask = null;
    database = null;
    cacheStore = null;
    this.preferences = preferences;
    this.errorSink = errorSink;
    databaseEnabled = false;
    loadCallsigns();
  }
}
