package unnamed;

/**
 * The TX audio as read at one moment (MainActivity.audioHost.audioState()): whether the reading is
 * known, its change stamp, when the current transmission's audio started and how far its write
 * has come. A plan built from one reading is still current while a later one is valid with the
 * same stamp.
 */
public final class AudioStamp {
    public final boolean valid;
    public final long stamp;
    public final long startedAt;
    public final AudioState state;

    public AudioStamp(boolean valid, long stamp, long startedAt, AudioState state) {
        this.valid = valid;
        this.stamp = stamp;
        this.startedAt = startedAt;
        this.state = state;
    }
}
