package unnamed;

/** Where the transmitter stands: a slot reserved for transmitting, or transmitting now. */
public enum TxPhase {
    TX_RESERVED,
    TX_ACTIVE
}
