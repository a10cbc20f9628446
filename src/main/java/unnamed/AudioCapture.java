package unnamed;

/**
 * The activity's audio capture (MainActivity.audioCapture), shared by the QSO session, the TX
 * state and the reply exchange builder. Every reader of that slot reads it as the station queue,
 * so it is the QsoQueueManager under this name. The screen cleanup closes it once the activity
 * goes away; closed tells later readers that it was.
 */
public class AudioCapture implements AutoCloseable {
    public volatile boolean closed;

    @Override
    public void close() {
        closed = true;
    }
}
