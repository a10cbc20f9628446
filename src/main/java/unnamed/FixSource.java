package unnamed;

/** Where the location tracking settings take position fixes from. */
public enum FixSource {
    /** The satellite receiver (GPS provider); its fixes also carry the GNSS time. */
    GNSS,
    /** The network location provider. */
    NETWORK
}
