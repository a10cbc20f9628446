package unnamed;

/**
 * Declaration order fixes ordinal() and the values() order.
 */
public enum ThreadSafetyMode {
    SYNCHRONIZED, PUBLICATION, NONE
}
