package unnamed;

/**
 * Markers kept in channel cells and returned by the cell operations. They are compared by
 * identity, so each exists once; the names show in debug output.
 */
public final class ChannelSentinels {
    /** Cells per channel segment. */
    public static final int SEGMENT_SIZE = 32;

    public static final Object EMPTY = new Marker("EMPTY");
    public static final Object CLOSED = new Marker("CLOSED");
    public static final Object CHANNEL_CLOSED = new Marker("CHANNEL_CLOSED");
    public static final Object BUFFERED = new Marker("BUFFERED");
    public static final Object DONE = new Marker("DONE");
    public static final Object DONE_RCV = new Marker("DONE_RCV");
    public static final Object RETRY = new Marker("RETRY");
    public static final Object SUSPEND = new Marker("SUSPEND");
    public static final Object INTERRUPTED_SEND = new Marker("INTERRUPTED_SEND");
    public static final Object INTERRUPTED_RCV = new Marker("INTERRUPTED_RCV");
    public static final Object RESUMING_BY_EB = new Marker("RESUMING_BY_EB");
    public static final Object RESUMING_BY_RCV = new Marker("RESUMING_BY_RCV");

    public static final class Marker {
        public final String name;

        public Marker(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
