package unnamed;

/**
 * The transmit audio as the expected-TX-action check reads it: the write tracker of the audio in
 * flight and when it started. Each new transmission moves the stamp on; with no tracker the reading
 * is invalid.
 */
public final class AudioHost {
    private AudioWriteTracker tracker;
    private long startedAt;
    private long stamp;

    /** A transmission's audio starts: its tracker and start time become the reading. */
    public synchronized void begin(AudioWriteTracker tracker, long startedAtMillis) {
        this.tracker = tracker;
        this.startedAt = startedAtMillis;
        stamp++;
    }

    /** The audio ended or was dropped: the reading is invalid until the next start. */
    public synchronized void clear() {
        tracker = null;
        startedAt = 0L;
        stamp++;
    }

    public synchronized AudioStamp audioState() {
        if (tracker == null) {
            return new AudioStamp(false, stamp, 0L, AudioState.NEW);
        }
        return new AudioStamp(true, stamp, startedAt, (AudioState) tracker.state.get());
    }
}
