package unnamed;

/** What a decoded message does: calls CQ, is addressed to a station, or neither. */
public enum CallType {
    CQ,
    DIRECTED,
    OTHER
}
