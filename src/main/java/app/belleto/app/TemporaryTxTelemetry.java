/*
 * Collects bounded diagnostic traces of radio CAT polls and audio playback progress during a
 * transmission, and renders each trace as one log line. Cat counts every poll by transmit state
 * and by whether power was reported. Audio records at most one sample per half second unless a
 * sample is forced. Both classes fix their time origin at the first call, so snapshot offsets are
 * relative to it. Every method that touches state is synchronized, so one thread can feed an
 * instance while another summarizes it, and a summary taken before any recorded observation is an
 * empty string.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Temporary field diagnostics for CAT polling and AudioTrack playback during
 * transmit, kept isolated from the normal transmit logic.
 */
final class TemporaryTxTelemetry {

    /**
     * Flag for callers to test before using telemetry; no code in this class reads it.
     */
    static final boolean ENABLED = true;
    /**
     * Caps on kept snapshot strings: later observations still update the counters but add no
     * entry, so a summary shows only the first 16 CAT or 32 audio snapshots.
     */
    private static final int MAX_CAT_SNAPSHOTS = 16;
    private static final int MAX_AUDIO_SNAPSHOTS = 32;
    /**
     * Minimum spacing between unforced audio samples; with calls every 100ms at 0, 100, 200 and so
     * on, the calls at 0, 500 and 1000 are recorded and the rest are skipped, because 500 - 0 is
     * not below 500.
     */
    private static final long AUDIO_SAMPLE_INTERVAL_MILLIS = 500L;

    private TemporaryTxTelemetry() {
    }

    /**
     * Aggregates CAT poll results into counters over all polls plus up to MAX_CAT_SNAPSHOTS
     * formatted entries; startedMillis stays -1 until the first observe or failure call.
     */
    static final class Cat {
        private final List<String> snapshots = new ArrayList<>();
        private long startedMillis = -1L;
        private int totalPolls;
        private int transmitting;
        private int receiving;
        private int unknownState;
        private int nonzeroPower;
        private int failures;

        /**
         * Overload without a percentage power reading; it passes rfPowerPercent as null, so only
         * the watts value can count as nonzero power.
         */
        synchronized void observe(long nowMillis, Boolean transmitState, Double rfPowerWatts,
                                  Double swr, String rawReply) {
            observe(nowMillis, transmitState, rfPowerWatts, null, swr, rawReply);
        }

        /**
         * A poll counts as powered when watts exceed 0.05 or percent is at least 1, so 0.04 W and
         * 0.5% do not count while 0.1 W does. Watts take precedence in the P field: 5.0 W prints
         * "5.0W" even when a percent is also given, 42 percent alone prints "42%", and neither
         * prints "-".
         */
        synchronized void observe(long nowMillis, Boolean transmitState, Double rfPowerWatts,
                                  Double rfPowerPercent, Double swr, String rawReply) {
            // The first call sets the origin, so the first snapshot reads +0ms; the Math.max below
            // clamps the offset to zero if a caller passes an earlier clock value.
            if (startedMillis < 0L) startedMillis = nowMillis;
            totalPolls++;
            if (transmitState == null) {
                unknownState++;
            } else if (transmitState) {
                transmitting++;
            } else {
                receiving++;
            }
            if ((rfPowerWatts != null && rfPowerWatts > 0.05)
                    || (rfPowerPercent != null && rfPowerPercent >= 1.0)) {
                nonzeroPower++;
            }
            if (snapshots.size() < MAX_CAT_SNAPSHOTS) {
                snapshots.add(String.format(Locale.US,
                        "+%dms TQ=%s P=%s SWR=%s raw=%s",
                        Math.max(0L, nowMillis - startedMillis),
                        transmitState == null ? "?" : transmitState ? "1" : "0",
                        rfPowerWatts != null
                                ? String.format(Locale.US, "%.1fW", rfPowerWatts)
                                : rfPowerPercent == null
                                ? "-"
                                : String.format(Locale.US, "%.0f%%", rfPowerPercent),
                        swr == null ? "-" : String.format(Locale.US, "%.2f", swr),
                        compact(rawReply)));
            }
        }

        /**
         * Failures are counted apart from totalPolls, so the rfPower ratio in the summary covers
         * only successful polls.
         */
        synchronized void failure(long nowMillis, String error) {
            if (startedMillis < 0L) startedMillis = nowMillis;
            failures++;
            if (snapshots.size() < MAX_CAT_SNAPSHOTS) {
                snapshots.add(String.format(Locale.US, "+%dms ERROR=%s",
                        Math.max(0L, nowMillis - startedMillis), compact(error)));
            }
        }

        synchronized String summary() {
            if (totalPolls == 0 && failures == 0) return "";
            // nonzeroPower is printed over totalPolls, so three powered polls out of ten appear as
            // rfPower=3/10.
            return String.format(Locale.US,
                    "TEMP TX CAT telemetry: polls=%d tq(tx/rx/?)=%d/%d/%d rfPower=%d/%d "
                            + "failures=%d snapshots=[%s]",
                    totalPolls, transmitting, receiving, unknownState,
                    nonzeroPower, totalPolls, failures, String.join(" | ", snapshots));
        }

        /**
         * Replaces line breaks with spaces and trims; text longer than 120 characters is cut to
         * 120 plus an ellipsis, so one long reply cannot swamp the log line.
         */
        private static String compact(String raw) {
            if (raw == null) return "-";
            String clean = raw.replace('\n', ' ').replace('\r', ' ').trim();
            return clean.length() <= 120 ? clean : clean.substring(0, 120) + "…";
        }
    }

    static final class Audio {
        private final List<String> snapshots = new ArrayList<>();
        private long startedMillis = -1L;
        /**
         * Long.MIN_VALUE means no sample has been taken yet, so the first call is always recorded
         * whatever the interval.
         */
        private long lastSampleMillis = Long.MIN_VALUE;
        /**
         * -1 marks an unset first value; the first recorded sample fills firstHeadFrames and
         * firstUnderruns, and later samples only move the last values.
         */
        private long firstHeadFrames = -1L;
        private long lastHeadFrames = -1L;
        private long lastWrittenFrames;
        private int firstUnderruns = -1;
        private int lastUnderruns = -1;
        private int timestampAttempts;
        private int timestampSuccesses;

        synchronized void observe(long nowMillis, long writtenFrames, long headFrames,
                                  int underruns, int playState, boolean timestampValid,
                                  long timestampFrames, int routedDeviceId, boolean force) {
            if (startedMillis < 0L) startedMillis = nowMillis;
            // A skipped call has already set startedMillis on the line above but changes no
            // counters.
            if (!force && lastSampleMillis != Long.MIN_VALUE
                    && nowMillis - lastSampleMillis < AUDIO_SAMPLE_INTERVAL_MILLIS) {
                return;
            }
            lastSampleMillis = nowMillis;

            if (firstHeadFrames < 0L) firstHeadFrames = headFrames;
            if (firstUnderruns < 0) firstUnderruns = underruns;
            lastHeadFrames = headFrames;
            lastWrittenFrames = writtenFrames;
            lastUnderruns = underruns;
            // timestampAttempts goes up once per recorded sample, so the summary also uses it as
            // the observation count.
            timestampAttempts++;
            if (timestampValid) timestampSuccesses++;

            if (snapshots.size() < MAX_AUDIO_SNAPSHOTS) {
                snapshots.add(String.format(Locale.US,
                        "+%dms w=%d h=%d u=%d ps=%d ts=%s route=%d",
                        Math.max(0L, nowMillis - startedMillis), writtenFrames, headFrames,
                        underruns, playState, timestampValid ? Long.toString(timestampFrames) : "-",
                        routedDeviceId));
            }
        }

        synchronized String summary() {
            if (timestampAttempts == 0) return "";
            // Both differences are clamped at zero, so a head that goes from 4800 back to 1200
            // reports advance=0 rather than a negative value; going from 0 to 24000 reports
            // advance=24000.
            long headAdvance = firstHeadFrames >= 0L && lastHeadFrames >= 0L
                    ? Math.max(0L, lastHeadFrames - firstHeadFrames) : 0L;
            int underrunIncrease = firstUnderruns >= 0 && lastUnderruns >= 0
                    ? Math.max(0, lastUnderruns - firstUnderruns) : 0;
            return String.format(Locale.US,
                    "TEMP TX audio telemetry: observations=%d head=%d->%d advance=%d "
                            + "written=%d underruns=%d->%d (+%d) timestamps=%d/%d snapshots=[%s]",
                    timestampAttempts, firstHeadFrames, lastHeadFrames, headAdvance,
                    lastWrittenFrames, firstUnderruns, lastUnderruns, underrunIncrease,
                    timestampSuccesses, timestampAttempts, String.join(" | ", snapshots));
        }
    }
}
