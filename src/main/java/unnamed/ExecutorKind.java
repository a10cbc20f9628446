package unnamed;

/**
 * What a bound executor runs, so the shared pool can tell its queues apart.
 */
public enum ExecutorKind {
    RUNTIME_CLEANUP,
    GENERAL_IO,
    NETWORK_IO,
    STORAGE_IO,
    TRANSMIT
}
