/*
 * Lists seven constants, in declaration order, with no fields or behavior.
 */
package unnamed;

public enum DecodeAction {
    DECODE,
    CONTEXT,
    WORKED,
    COMPLETION,
    RETRY,
    IGNORE,
    TIMED_IGNORE
}
