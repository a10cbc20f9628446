package unnamed;

/**
 * What a buffered channel or flow does when a value arrives while its buffer is full: suspend the
 * sender, drop the oldest buffered value, or drop the new value.
 */
public enum BufferOverflow {
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST
}
