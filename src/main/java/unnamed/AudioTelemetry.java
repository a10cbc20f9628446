/*
 * Tracks audio playback telemetry through three states and turns it into one report line.
 * onPrewarmed moves IDLE to PREWARMING and opens a signal window at the underrun count it is
 * given. onSubmitted closes that window, starts a drain window and moves to PLAYING.
 * onPlaybackStopped drops back to PREWARMING and marks both windows unreliable. Each transition is
 * ignored outside its expected state, and describe reads the window fields together with the
 * public counters.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Locale;

public final class AudioTelemetry {
    /**
     * State codes; state starts at IDLE.
     */
    private static final int IDLE = 1;
    private static final int PREWARMING = 2;
    private static final int PLAYING = 3;
    /**
     * describe joins these elements with " | ", so each must be a CharSequence or the join throws
     * ClassCastException.
     */
    public final ArrayList snapshots = new ArrayList();
    public int state = IDLE;
    public int observations;
    public long startHead = -1L;
    public long peakHead = Long.MIN_VALUE;
    public int headRegressions;
    public int playingHeadRegressions;
    public int stoppedHeadResets;
    public int timestampsSeen;
    public long headStart = -1L;
    public long headEnd = -1L;
    public long maxObservedHead = -1L;
    public boolean headKnown = true;
    public boolean headTracked;
    public int playbackRestarts;
    public boolean restartTracked = true;
    public long written;
    public int underrunStart = -1;
    public int underrunEnd = -1;
    public int signalStart = -1;
    public int drainStart = -1;
    public int signalEnd = -1;
    /**
     * None of these methods clears these flags once they are set; while a flag is set, describe
     * prints unknown for its count.
     */
    public boolean prewarmUnreliable;
    public boolean signalUnreliable;
    public boolean drainUnreliable;
    public int drainEnd = -1;
    public boolean drainSeen;

    public final synchronized void onSubmitted(final int underruns) {
        if (state != PREWARMING) return;
        // A negative count, or one lower than the previous signalEnd, marks the signal window
        // unreliable; the or-assignment keeps an earlier failure set.
        signalUnreliable |= underruns < 0 || underruns < signalEnd;
        signalEnd = underruns;
        // The drain window starts empty at this count with drainSeen false, so drainUnderruns
        // stays unknown until drainSeen is set.
        drainSeen = false;
        drainStart = underruns;
        drainEnd = underruns;
        state = PLAYING;
    }

    public final synchronized void onPlaybackStopped() {
        if (state != PLAYING) return;
        state = PREWARMING;
        signalUnreliable = true;
        drainUnreliable = true;
    }

    public final synchronized void onPrewarmed(final int underruns) {
        if (state != IDLE) return;
        // The same reset check as onSubmitted, here against underrunEnd for the prewarm window.
        prewarmUnreliable |= underruns < 0 || underruns < underrunEnd;
        signalStart = underruns;
        signalEnd = underruns;
        state = PREWARMING;
    }

    public final synchronized String describe() {
        // With no observations the result is empty text rather than a line of -1 defaults.
        if (observations == 0) {
            return "";
        }
        final String netHeadDelta = headKnown ? Long.toString(headEnd - headStart) : "unknown";
        final String underrunDelta = restartTracked ? ("+" + (underrunEnd - underrunStart)) : "unknown";
        final String postSubmissionUnderruns =
                signalStart >= 0 && restartTracked && underrunEnd >= signalStart
                        ? Integer.toString(underrunEnd - signalStart)
                        : "unknown";
        final String prewarmUnderruns = prewarmUnreliable
                ? "unknown" : underrunStart >= 0 && signalStart >= underrunStart
                ? Integer.toString(signalStart - underrunStart) : "unknown";
        // With signalStart 3 and signalEnd 7 this gives "4"; an end below the start gives unknown.
        final String signalUnderruns = signalUnreliable
                ? "unknown" : signalStart >= 0 && signalEnd >= signalStart
                ? Integer.toString(signalEnd - signalStart) : "unknown";
        final String drainUnderruns = drainUnreliable || !drainSeen
                ? "unknown" : drainStart >= 0 && drainEnd >= drainStart
                ? Integer.toString(drainEnd - drainStart) : "unknown";
        return String.format(
                Locale.US,
                "TEMP TX audio telemetry: observations=%d head=%d->%d maxObservedHead=%d headRegressions=%d netHeadDelta=%s written=%d underruns=%d->%d (%s) postSubmissionUnderruns=%s prewarmUnderruns=%s signalUnderruns=%s drainUnderruns=%s playingHeadRegressions=%d stoppedHeadResets=%d playbackRestarts=%d timestamps=%d/%d snapshots=[%s]",
                observations, headStart, headEnd, maxObservedHead, headRegressions, netHeadDelta,
                written, underrunStart, underrunEnd, underrunDelta,
                postSubmissionUnderruns, prewarmUnderruns, signalUnderruns, drainUnderruns,
                playingHeadRegressions, stoppedHeadResets,
                playbackRestarts, timestampsSeen, observations,
                String.join(" | ", snapshots));
    }
}
