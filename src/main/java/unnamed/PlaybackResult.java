package unnamed;

import java.util.Locale;

/**
 * What one transmit playback did: the samples written to the track, how many of them were signal
 * played inside the certified transmit window, and the output device the system routed them to
 * ("" when unknown), with whether that route held for the whole playback. The CQ path
 * (OperatorPanel) and the QSO path (QsoTransmitter) both judge an attempt by it: no signal frame
 * means the slot was missed, an unstable route means the audio may have gone elsewhere.
 */
public final class PlaybackResult {
    public final int sampleCount;
    public final int signalFrames;
    public final String routedDevice;
    /** The routed device under the name the route checks report it by. */
    public final String routeName;
    public final boolean routeStable;

    public PlaybackResult(int sampleCount, int signalFrames, String routedDevice, boolean routeStable) {
        this.sampleCount = sampleCount;
        this.signalFrames = signalFrames;
        this.routedDevice = routedDevice == null ? "" : routedDevice;
        this.routeName = this.routedDevice;
        this.routeStable = routeStable;
    }

    /** One line for the transmit report. */
    public String summary() {
        return String.format(Locale.US, "TX audio: samples=%d signalFrames=%d routed=%s routeStable=%s",
                sampleCount, signalFrames, routedDevice, routeStable ? "yes" : "no");
    }
}
