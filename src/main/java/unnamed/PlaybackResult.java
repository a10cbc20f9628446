package unnamed;

/**
 * What one transmit playback did: the samples written to the track and the output device the
 * system routed them to ("" when unknown).
 */
public final class PlaybackResult {
    public final int sampleCount;
    public final String routedDevice;

    public PlaybackResult(int sampleCount, String routedDevice) {
        this.sampleCount = sampleCount;
        this.routedDevice = routedDevice == null ? "" : routedDevice;
    }
}
