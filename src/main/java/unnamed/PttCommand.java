package unnamed;

/**
 * Keys the transmitter. run() returns once the radio has confirmed PTT, with the radio's
 * confirmation text for the trace; it throws when the command fails or the radio does not confirm.
 */
public interface PttCommand {
    String run() throws InterruptedException, RadioCommandException, RadioStateException;
}
