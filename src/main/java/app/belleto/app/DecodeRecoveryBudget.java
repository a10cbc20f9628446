/*
 * Keeps per-mode running estimates of how long full-band decodes and recovery passes take, and
 * turns them into a millisecond budget for a recovery pass that has to finish before a deadline.
 * The observe methods feed measured durations into a Profile that is created on first use for each
 * mode. recoveryBudgetMillis reads those profiles, and summary formats them. Every non-static
 * method except the private profile lookup locks the instance, so observations and budget queries
 * from different threads see whole profiles.
 */
package app.belleto.app;

import java.util.EnumMap;

/**
 * Conservative, deadline-aware time budgets for late decode recovery, based on smoothed
 * per-mode timings that never drop below the latest observation.
 */
final class DecodeRecoveryBudget {
  /**
   * This margin is reserved at the end of the remaining time; budgets come only from what is left
   * after it.
   */
  private static final long COMPLETION_GUARD_MILLIS = 250L;
  private final EnumMap<DigitalMode, Profile> profiles = new EnumMap<DigitalMode, Profile>(
      DigitalMode.class);

  /**
   * Non-positive durations are ignored and are not counted as samples.
   */
  synchronized void observeFullBand(DigitalMode mode, long elapsedMillis) {
    if (mode == null || elapsedMillis <= 0L) return;
    final Profile profile = profile(mode);
    profile.fullBandMillis =
        updateConservativeEstimate(profile.fullBandMillis, profile.fullBandSamples, elapsedMillis);
    profile.fullBandSamples++;
  }

  synchronized void observeRecovery(DigitalMode mode, long elapsedMillis) {
    if (mode == null || elapsedMillis <= 0L) return;
    final Profile profile = profile(mode);
    profile.recoveryMillis =
        updateConservativeEstimate(profile.recoveryMillis, profile.recoverySamples, elapsedMillis);
    profile.recoverySamples++;
  }

  synchronized int recoveryBudgetMillis(DigitalMode mode, long remainingMillis) {
    if (mode == null || remainingMillis <= COMPLETION_GUARD_MILLIS) return 0;
    final Profile profile = profile(mode);
    // No budget is given until at least one full-band pass has been measured.
    if (profile.fullBandSamples == 0) return 0;
    // Without recovery samples, the baseline is 1.5 times the full-band time, and never less than
    // 250 ms.
    final double baseline = profile.recoverySamples > 0
        ? profile.recoveryMillis
        : Math.max(250.0, profile.fullBandMillis * 1.5);
    final long usable = remainingMillis - COMPLETION_GUARD_MILLIS;
    if (usable < 250L) return 0;
    final int modeCap = recoveryCapMillis(mode);
    // The result is ceil(baseline * 1.15), clamped to the mode cap and to the usable time, with a
    // floor of 250. Example: FT4 with 1000 ms left and a recovery estimate of 400 gives usable 750
    // and a request of 460; min(600, 750, 460) is 460.
    return (int) Math.max(250L,
        Math.min(modeCap, Math.min(usable, (long) Math.ceil(baseline * 1.15))));
  }

  static int recoveryCapMillis(DigitalMode mode) {
    return mode == DigitalMode.FT4 ? 600 : 900;
  }

  /**
   * Calling this for a mode not seen before creates an empty profile and reports zeros.
   */
  synchronized String summary(DigitalMode mode) {
    final Profile profile = profile(mode);
    return "full=" + Math.round(profile.fullBandMillis) + "ms/" + profile.fullBandSamples
        + " recovery=" + Math.round(profile.recoveryMillis) + "ms/"
        + profile.recoverySamples;
  }

  private Profile profile(DigitalMode mode) {
    Profile profile = profiles.get(mode);
    if (profile == null) {
      profile = new Profile();
      profiles.put(mode, profile);
    }
    return profile;
  }

  /**
   * The first sample is taken as is. Later samples blend 75/25 but never fall below the new
   * observation, so the estimate jumps up at once and decays slowly: 400 then 800 gives 800, and
   * 400 then 200 gives 350.
   */
  private static double updateConservativeEstimate(double previous, int samples, long observed) {
    if (samples == 0) return observed;
    final double smoothed = previous * 0.75 + observed * 0.25;
    return Math.max(observed, smoothed);
  }

  private static final class Profile {
    double fullBandMillis;
    int fullBandSamples;
    double recoveryMillis;
    int recoverySamples;
  }
}
