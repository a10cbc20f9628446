package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The station panel (PanelSet.stationPanel): the grid it shows, the GPS grid it compares an entry
 * with, a short log of station changes and its status line.
 */
public final class StationPanel {
    /** The log keeps the newest entries only. */
    public static final int LOG_LIMIT = 50;

    public final ScreenCoordinator screen;
    private final ArrayList<String> log = new ArrayList<>();
    private GridState grid;
    private String status = "";

    public StationPanel(ScreenCoordinator screen) {
        this.screen = screen;
        this.grid = screen.activity.gridSource.currentState();
    }

    /** The grid of the current GPS position cut to digits (4 or 6), or "" without a position. */
    public String currentGrid(int digits) {
        LocationServices services = screen.activity.locationServices;
        LatLon position = services == null ? null : services.engine.fixes.latest();
        if (position == null || !position.isValid()) {
            return "";
        }
        return ClockOwnerRef.locator(position.latitude, position.longitude, digits);
    }

    /** Reads the grid state again after the grid settings changed. */
    public synchronized void resetGridState() {
        grid = screen.activity.gridSource.currentState();
    }

    public synchronized void appendLog(String line) {
        log.add(line);
        while (log.size() > LOG_LIMIT) {
            log.remove(0);
        }
    }

    public synchronized List<String> logLines() {
        return new ArrayList<>(log);
    }

    public synchronized void showStatus(String text) {
        status = text == null ? "" : text;
        screen.activity.statusBar.show(status);
    }

    public synchronized String status() {
        return status;
    }

    /** "Grid FN31 (GPS)" or "Grid FN31 (manual)", from the grid state last read. */
    public synchronized String statusText() {
        return "Grid " + grid.text + (grid.manual ? " (manual)" : " (GPS)");
    }
}
