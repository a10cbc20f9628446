package unnamed;

/**
 * What the operating card's status line is about: nothing, the radio setup, or another readiness
 * step the operator has to take. The guidance button names the setup screen that fixes it.
 */
public enum IssueKind {
    NONE,
    RADIO,
    READINESS
}
