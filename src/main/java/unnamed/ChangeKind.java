package unnamed;

/** What changed the QSO queue, for its change log. */
public enum ChangeKind {
    DECODE,
    CONTEXT,
    WORKED,
    COMPLETION
}
