package unnamed;

/**
 * The receive side as start conditions see it: whether audio is being received now and whether
 * the clock is synchronised well enough to decode and transmit in the right slots.
 */
public interface ReceiveController {
    boolean isReceiving();

    boolean isClockSynced();
}
