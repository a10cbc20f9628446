package unnamed;

/**
 * Reads the radio's state once a transmission has played, as a note for the transmit result;
 * null counts as no note.
 */
public interface StatusProbe {
    String read();
}
