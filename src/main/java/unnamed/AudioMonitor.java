package unnamed;

/**
 * Watches the receive capture (the RigPoller that ReceiveLoop reads) and reports the state of the
 * receive audio path, which CW receive requires before it decodes.
 */
public class AudioMonitor {
    public final RigPoller capture;

    public AudioMonitor(RigPoller capture) {
        this.capture = capture;
    }

    /**
     * present: a recorder is open on a capture device; routed: that recorder is running and the
     * device is not released for a transmission; verified: it records without a failure and
     * frames have arrived from the device.
     */
    public AudioStatus status() {
        synchronized (capture) {
            AudioRecorder recorder = capture.recorder;
            boolean present = recorder != null && recorder.activeRecord != null;
            boolean routed = present && recorder.running && !capture.releasedForTx
                    && !capture.suspendedForTransmit;
            boolean verified = routed && recorder.failure == null && recorder.totalFrames > 0L;
            return new AudioStatus(present, routed, verified);
        }
    }
}
