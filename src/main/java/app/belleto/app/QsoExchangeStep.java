package app.belleto.app;

/** Steps of a standard FT8 exchange. */
enum QsoExchangeStep {
    /**
     * The constants are listed in the order the exchange proceeds.
     */
    CALL("Call / grid"),
    REPORT("Signal report"),
    R_REPORT("R-report"),
    FINAL("RR73 / RRR"),
    COURTESY_73("73 if RRR received");

    final String label;

    QsoExchangeStep(String label) {
        this.label = label;
    }
}
