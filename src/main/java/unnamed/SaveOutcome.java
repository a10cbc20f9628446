/*
 * Result of a save, one of exactly two constants.
 */
package unnamed;

public enum SaveOutcome {
    SAVED,
    UNCONFIRMED
}
