package unnamed;

/**
 * Where the clock time comes from; ordinal() follows this declaration order.
 */
public enum ClockSource {
    GNSS,
    NETWORK,
    GNSS_HOLDOVER,
    MANUAL_DECODE,
    MANUAL,
    SYSTEM;

    // Satellite time, network time and the GNSS holdover that follows a lost fix are trusted;
    // manual settings, decode-derived offsets and the bare system clock are not.
    public boolean isTrusted() {
        return this == GNSS || this == NETWORK || this == GNSS_HOLDOVER;
    }
}
