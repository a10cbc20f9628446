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
    SYSTEM
}
