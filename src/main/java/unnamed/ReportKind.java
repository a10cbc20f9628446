package unnamed;

/**
 * What a stored report line of a pending QSO is: a signal report sent, one received, or a context
 * note. Rows keep the constant's name; an unknown name reads back as CONTEXT.
 */
public enum ReportKind {
    SENT,
    RECEIVED,
    CONTEXT
}
