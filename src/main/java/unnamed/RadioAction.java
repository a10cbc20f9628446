package unnamed;

/** The actions a radio's state guard is asked about before the radio is driven for them. */
public enum RadioAction {
    TRANSMIT
}
