package app.belleto.app;

/**
 * Display-only interpretation of the method token reported by the native decoder.
 * Unrecognized tokens map to UNKNOWN.
 */
enum DecodeMethod {
    BP("BP", false),
    OSD("OSD", false),
    REF("REF", false),
    BLK("BLK", false),
    BOSD("BOSD", false),
    COMB("COMB", false),
    /**
     * Only AP and UNKNOWN carry the suspect flag.
     */
    AP("AP", true),
    OPERATOR("OP", false),
    UNKNOWN("?", true);

    final String label;
    final boolean suspect;

    DecodeMethod(String label, boolean suspect) {
        this.label = label;
        this.suspect = suspect;
    }

    /**
     * Tokens are matched against constant names, not labels, ignoring case, e.g. "bosd" gives
     * BOSD. Null and unmatched tokens give UNKNOWN.
     */
    static DecodeMethod fromToken(String token) {
        if (token != null) {
            for (DecodeMethod method : values()) {
                if (method.name().equalsIgnoreCase(token)) return method;
            }
        }
        return UNKNOWN;
    }
}
