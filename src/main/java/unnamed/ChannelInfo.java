package unnamed;

/**
 * The channel a QSO runs on: its mode, the station called and when the exchange started on it.
 * QsoRecorder keeps one for the current QSO; its slots hand it on to the transmit plan.
 */
public final class ChannelInfo {
    public final FtMode mode;
    public final String call;
    public final long startedAt;

    public ChannelInfo(FtMode mode, String call, long startedAt) {
        this.mode = mode;
        this.call = call == null ? "" : call.trim();
        this.startedAt = startedAt;
    }

    /** A channel with a mode, a station and a start can carry a QSO plan. */
    public boolean isReady() {
        return mode != null && !call.isEmpty() && startedAt > 0L;
    }

    @Override
    public String toString() {
        return (mode == null ? "-" : mode.name()) + " " + call + " @" + startedAt;
    }
}
