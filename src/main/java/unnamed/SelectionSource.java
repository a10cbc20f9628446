package unnamed;

/**
 * Who chose the station a QSO starts with: the operator, or the automatic sequencer.
 */
public enum SelectionSource {
    OPERATOR_SELECTION,
    AUTOMATIC
}
