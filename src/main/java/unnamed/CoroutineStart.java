package unnamed;

/**
 * How a coroutine builder starts its block (the order fixes the ordinals startCoroutine switches
 * on): DEFAULT dispatches it at once, LAZY waits until the job is started, ATOMIC dispatches it so
 * that it cannot be cancelled before it runs, and UNDISPATCHED runs it in the calling thread up to
 * its first suspension.
 */
public enum CoroutineStart {
    DEFAULT,
    LAZY,
    ATOMIC,
    UNDISPATCHED
}
