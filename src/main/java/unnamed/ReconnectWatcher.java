package unnamed;

/** Watches for the radio to come back; a radio that is given up resets it. */
public interface ReconnectWatcher {
    void reset();
}
