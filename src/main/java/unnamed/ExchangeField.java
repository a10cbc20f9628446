package unnamed;

/**
 * The messages of an FT8/FT4 exchange in the order they are sent: the call with grid, the signal
 * report, the roger with report, the final RR73/RRR, and the courtesy 73.
 */
public enum ExchangeField {
    CALL,
    REPORT,
    R_REPORT,
    FINAL,
    COURTESY_73
}
