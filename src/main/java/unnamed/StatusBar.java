package unnamed;

/**
 * The operating screen's status line, where the sequencer tells the operator what it did.
 */
public interface StatusBar {
    void show(String message);
}
