package unnamed;

/**
 * A value shared between the UI and the radio threads (the reserved mode, the pending transmit
 * request), with the time it was last set. Readers and writers hold the instance's lock.
 */
public final class RadioCommandState {
    public Object value;
    public long timestamp;
}
