package unnamed;

/**
 * When transmit audio plays: startDelay (ms from the request) until playback starts, duration
 * (ms) it may run, and offsetSamples to skip when playback starts late into the window.
 */
public final class PlaybackWindow {
    public final long startDelay;
    public final long duration;
    public final long offsetSamples;

    public PlaybackWindow(long startDelay, long duration, long offsetSamples) {
        this.startDelay = Math.max(0L, startDelay);
        this.duration = Math.max(0L, duration);
        this.offsetSamples = Math.max(0L, offsetSamples);
    }
}
