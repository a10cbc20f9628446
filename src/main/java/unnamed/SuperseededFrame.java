package unnamed;

/**
 * The cause of a transmit I/O failure when a new TX offset replaced the waveform armed before PTT;
 * the CQ transmit re-arms at the selected offset instead of failing.
 */
public final class SuperseededFrame extends Exception {
    public SuperseededFrame(String message) {
        super(message);
    }
}
