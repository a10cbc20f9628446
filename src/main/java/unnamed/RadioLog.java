package unnamed;

/** Receives the transmit controller's radio events, one line each. */
public interface RadioLog {
    void log(String message);
}
