package unnamed;

/**
 * The cause of a transmit I/O failure when a newer receive window replaced the one the waveform
 * was armed for; the CQ transmit re-arms for the selected window instead of failing.
 */
public final class ReceiveOverrun extends Exception {
    public ReceiveOverrun(String message) {
        super(message);
    }
}
