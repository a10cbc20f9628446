package unnamed;

/**
 * An action scheduled for one transmit slot. It runs only while the clock still stands at the
 * slot it was scheduled for and nothing else holds the transmitter; otherwise it is dropped.
 */
public interface PhaseLockedAction extends Runnable {
}
