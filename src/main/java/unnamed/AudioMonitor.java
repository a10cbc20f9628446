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
     * present: a recorder has been opened on a capture device; routed: the device is not released
     * for a transmission; verified: it recorded without a failure and frames came from the device.
     * A recorder that was only stopped still counts: entering CW receive stops the capture, and
     * the receive loop opens it again once the radio is ready.
     */
    public AudioStatus status() {
        synchronized (capture) {
            AudioRecorder recorder = capture.recorder;
            boolean present = recorder != null;
            boolean routed = present && !capture.releasedForTx && !capture.suspendedForTransmit;
            boolean verified = routed && recorder.failure == null && recorder.totalFrames > 0L;
            return new AudioStatus(present, routed, verified);
        }
    }
}
