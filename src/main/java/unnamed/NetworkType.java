package unnamed;

/**
 * The kind of network a piece of work needs before it may run. The declaration order is the
 * stored code of each constant in the work database, so new constants go at the end.
 */
public enum NetworkType {
    /** Any state, including no network at all. */
    NOT_REQUIRED,
    /** Any working network. */
    CONNECTED,
    /** A network that is not metered. */
    UNMETERED,
    /** A network that is not roaming. */
    NOT_ROAMING,
    /** A metered network. */
    METERED,
    /** A network that is unmetered for now, such as a temporarily free mobile network. */
    TEMPORARILY_UNMETERED
}
