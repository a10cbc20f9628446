package unnamed;

import app.belleto.app.MainActivity;

/**
 * Where the station grid comes from, as the grid field shows it: manual entry or GPS, the grid
 * text ("----" while none is set) and its quality, the status strip's grid tier (1 a GPS grid
 * backed by a GNSS fix, 2 a GPS grid without one, 3 a manual grid).
 */
public final class GridSource {
    public final MainActivity activity;

    public GridSource(MainActivity activity) {
        this.activity = activity;
    }

    /** Read fresh from the station status binder; a manual, unset grid while it is not attached. */
    public GridState currentState() {
        GridState state = new GridState();
        StationStatusBinder binder = activity.stationStatusBinder;
        if (binder == null) {
            state.manual = true;
            state.text = "----";
            state.quality = 3;
            return state;
        }
        StatusSnapshot status = binder.getQsoRecord();
        String grid = binder.timeSource.clockPrefs.getGrid();
        state.manual = !status.autoGpsGrid;
        state.text = grid.isEmpty() ? "----" : grid;
        state.quality = status.gridTier;
        return state;
    }

    /** "manual" or "gps": the part of the status key that changes when the grid source does. */
    public String gridSource() {
        return currentState().manual ? "manual" : "gps";
    }

    /** Redraws what shows the grid after its state was applied to the grid field. */
    public void refreshDisplay() {
        activity.statusBar.refresh();
    }
}
