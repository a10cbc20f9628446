package unnamed;

/** Where the exchange of grid squares stands in a QSO. */
public enum GridAckState {
    /** No grid has been exchanged. */
    NONE,
    /** The other station sent its grid and still waits for ours. */
    NEEDS_OWN_GRID,
    /** Our grid was sent and not yet acknowledged. */
    OWN_GRID_SENT,
    /** Both grids were exchanged. */
    ACKNOWLEDGED
}
