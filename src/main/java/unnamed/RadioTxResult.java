package unnamed;

/**
 * What one keyed transmission reports back: the playback result and the notes from giving the
 * audio path up for transmit and from the status read after it (empty when there was none).
 */
public final class RadioTxResult {
    public PlaybackResult playback;
    public String releaseNote = "";
    public String statusNote = "";
}
