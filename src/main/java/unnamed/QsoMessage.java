package unnamed;

/** The messages of a standard exchange, in the order they are sent. */
public enum QsoMessage {
    CALL,
    REPORT,
    R_REPORT,
    FINAL,
    COURTESY_73
}
