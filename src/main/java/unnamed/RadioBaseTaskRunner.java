package unnamed;

/**
 * A transmit step that re-checks its window and offset before PTT and runs on the radio; it returns
 * the radio's reply line and fails before keying when the window or offset changed meanwhile.
 */
public interface RadioBaseTaskRunner {
    String run() throws InterruptedException, TxWindowChangedException, TxOffsetChangedException;
}
