/*
 * Turns the clock, GNSS, network-time and grid state from a ClockController into colored status
 * labels. getQsoRecord produces a StatusSnapshot with a UTC tier, a grid tier and one status
 * sentence picked in a fixed order of priority. clearCurrentOperation takes that snapshot,
 * refreshes a visible clock authority panel and styles the strip's UTC and grid labels.
 * saveGridSettings writes the grid preferences these reads use, onStatusTapped opens the clock
 * authority dialog, and close closes the clock.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;

/**
 * Builds the UTC and grid status and applies it to the station panel.
 */
public final class StationStatusBinder implements AutoCloseable {
    /**
     * One UtcDisplayFormatter per thread, created the first time that thread calls get.
     */
    public static final ThreadLocal<UtcDisplayFormatter>
        formatters = ThreadLocal.withInitial(UtcDisplayFormatter::new);
    public final ClockController timeSource;
    public final MainActivityBridge host;

    public StationStatusBinder(ClockController clock, MainActivityBridge app) {
        timeSource = clock;
        host = app;
    }

    /**
     * A tap on the status strip opens the time authority, as the strip's description says ("Tap
     * for time authority"): the clock authority panel is built as its dialog unless that dialog
     * is already showing or the activity is going away.
     */
    public void onStatusTapped() {
        final MainActivity activity = host.activity;
        final ClockAuthorityPanel panel = activity.panels.clockAuthorityPanel;
        if (panel == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        final android.app.Dialog visible = panel.dialog;
        // The panel is built only when no dialog is showing, so repeated taps do not stack
        // dialogs.
        if (visible == null || !visible.isShowing()) {
            panel.buildPanel(false);
        }
    }

    @Override
    public void close() {
        timeSource.close();
    }

    /**
     * The snapshot is built and the clock authority panel refreshed before the view check, so both
     * happen even when the labels are not ready and the method returns early.
     */
    public void clearCurrentOperation() {
        final StatusSnapshot status = getQsoRecord();
        final MainPanelController panelController =
            (MainPanelController) host.activity.services.panelController;
        final MainActivity activity = panelController.host.activity;
        final ClockAuthorityPanel clockAuthority =
            activity.views.clockAuthority;
        if (clockAuthority != null) {
            clockAuthority.refreshIfVisible();
        }
        final MainViewHolder viewStore =
            activity.views;
        if (viewStore.statusLabel == null || viewStore.versionText == null
            || activity.preferences == null) {
            return;
        }
        final ThemeColors palette =
            viewStore.colorPalette;
        // Tier 1 is GNSS, tier 2 is network time, anything else is unset.
        final int utcColor = status.tier == 1
            ? palette.green
            : status.tier == 2
                ? palette.orange : palette.danger;
        // While the holdover panel is visible, the UTC text shrinks to 12 and the grid text to 13;
        // otherwise both are 15.
        final boolean statusVisible =
            viewStore.holdoverPanel.visible;
        // Grid tier 1 is green, 2 orange, and anything else uses the danger color.
        final int gridColor =
            status.gridTier == 1
                ? palette.green
                : status.gridTier == 2
                    ? palette.orange : palette.danger;
        final String enteredGrid = timeSource.clockPrefs.getGrid();
        // An empty stored grid shows as "----".
        final String shownGrid = enteredGrid.isEmpty()
            ? "----" : enteredGrid;
        // For grid "FN31" entered by hand: "Station grid FN31. Manually supplied. Tap for grid
        // setup."
        final String gridDescription = "Station grid "
            + (enteredGrid.isEmpty() ? "not set" : enteredGrid)
            + ". "
            + (status.autoGpsGrid
            ? "GPS supplied."
            : "Manually supplied. Tap for grid setup.");
        final LogbookView statusStrip = panelController.getStatusPanel();
        final TextView gridText =
            (TextView) statusStrip.gridLabel;
        final TextView utcText =
            (TextView) statusStrip.statusLabel;
        utcText.setText(status.label);
        utcText.setTextSize(statusVisible ? 12 : 15);
        utcText.setTextColor(utcColor);
        utcText.setCompoundDrawableTintList(
            ColorStateList.valueOf(utcColor));
        utcText.setContentDescription(status.utcDescription);
        gridText.setText(shownGrid);
        gridText.setTextSize(statusVisible ? 13 : 15);
        gridText.setTextColor(gridColor);
        gridText.setCompoundDrawableTintList(
            ColorStateList.valueOf(gridColor));
        gridText.setContentDescription(gridDescription);
        // The STATION page's grid field, read-only while GPS supplies the grid, shows that grid.
        if (status.autoGpsGrid && viewStore.gridEdit != null) {
            viewStore.gridEdit.setText(enteredGrid);
        }
    }

    /**
     * Digit counts below 6 are stored as 4 and all others as 6: 5 gives 4, 8 gives 6. A null grid
     * is stored as "".
     */
    public void saveGridSettings(String grid, int digits, boolean autoGpsGrid) {
        timeSource.clockPrefs.preferences
            .edit()
            .putInt("grid_length", digits < 6 ? 4 : 6)
            .putString("grid", grid == null ? "" : grid)
            .putBoolean("auto_gps_grid", autoGpsGrid)
            .apply();
    }

    public StatusSnapshot getQsoRecord() {
        String grid = timeSource.clockPrefs.getGrid();
        final ClockState2 utc = timeSource.buildStatus();
        // Example: "UTC 12:00:05. " followed by the source name, the freshness and ". Tap for time
        // authority."
        final String utcDescription =
            new StringBuilder()
                .append("UTC ")
                .append(utc.utcText)
                .append(". ")
                .append(utc.sourceName)
                .append(". ")
                .append(utc.freshness)
                .append(". Tap for time authority.")
                .toString();
        final RuntimeServiceHub fixTracker = timeSource.clock;
        // A null grid becomes "" so the status sentences never contain "null".
        if (grid == null) {
            grid = "";
        }
        final String status;
        // The checks run in order (GNSS fix, GNSS enabled, fresh network fix, acquiring with a
        // fresh GPS fix, pending Android time, acquiring, refreshing), and the first match sets
        // the sentence.
        if (timeSource.hasGnssFix()) {
            status =
                "\u26a0 GNSS locked \u00b7 applying refreshed UTC at the "
                + "next safe slot boundary";
        } else if (timeSource.isGnssEnabled()) {
            if (!timeSource.isGnssRefreshFailed()) {
                // The fix age is in milliseconds and stays at Long.MAX_VALUE when no usable fix
                // time exists, which fails the freshness test.
                long fixAge = Long.MAX_VALUE;
                final OperatorPanel tracker =
                    timeSource.gnssTracker;
                final SettingsStore preferences =
                    (SettingsStore) tracker.host;
                if (preferences != null) {
                    final long fixAt =
                        preferences.getGpsTime().elapsedNanos;
                    final long now = ClockController.monotonicNanos();
                    // A zero fix time or one later than now leaves the age unknown.
                    if (fixAt > 0 && now >= fixAt) {
                        fixAge = (now - fixAt) / 1_000_000L;
                    }
                }
                // 1,800,000 ms is 30 minutes: a fix 20 minutes old (1,200,000 ms) counts as
                // locked.
                if (fixAge < 1_800_000L) {
                    status =
                        "GNSS locked \u00b7 "
                        + grid
                        + " \u00b7 GNSS UTC active";
                } else if (fixTracker.currentFix().authority
                    == ClockSource.GNSS) {
                    status =
                        "GNSS refresh pending \u00b7 current GNSS UTC remains "
                        + "active";
                } else {
                    status =
                        "\u26a0 GNSS refresh pending \u00b7 GNSS holdover "
                        + "active";
                }
            } else if (fixTracker.currentFix().authority
                == ClockSource.GNSS) {
                status =
                    "GNSS refresh pending \u00b7 current GNSS UTC remains "
                    + "active";
            } else {
                status =
                    "\u26a0 GNSS refresh pending \u00b7 GNSS holdover "
                    + "active";
            }
        } else if (fixTracker.hasFreshNetworkFix()) {
            status =
                "Android network UTC active"
                + (grid.isEmpty()
                    ? " \u00b7 station grid still required"
                    : " \u00b7 grid "
                    + grid);
        } else if (timeSource.isGnssAcquiring()
            && fixTracker.hasFreshGpsFix()) {
            status =
                "\u26a0 Refreshing GNSS time and location \u00b7 holdover "
                + "remains active";
        } else if (timeSource.androidTime.pending != null) {
            status =
                "\u26a0 Android network time acquired \u00b7 applying at the "
                + "next safe slot boundary";
        } else if (timeSource.isGnssAcquiring()) {
            status =
                "\u26a0 Waiting for GNSS and Android network time \u00b7 "
                + "grid is provisional";
        } else if (timeSource.isGnssRefreshing()) {
            status =
                timeSource.isHoldoverAvailable()
                    ? "\u26a0 Automatic time unavailable \u00b7 manual UTC and "
                    + "grid active"
                    : "\u26a0 Automatic time unavailable \u00b7 enter manual "
                    + "UTC time and grid";
        } else {
            status =
                "\u26a0 GNSS lock has not been established";
        }
        final SettingsStore preferences =
            timeSource.clockPrefs;
        final boolean autoGpsGrid = preferences.isAutoGpsGrid();
        // Manual fallback is true only while a GNSS refresh runs with GNSS disabled.
        final boolean manualFallback = timeSource.isGnssRefreshing()
            && !timeSource.isGnssEnabled();
        // Auto GPS grid with a GNSS-authority fix is tier 1, auto GPS without one is tier 2, and a
        // manual grid is tier 3.
        int gridTier = 1;
        if (preferences.isAutoGpsGrid()) {
            if (fixTracker.currentFix().authority != ClockSource.GNSS) {
                gridTier = 2;
            }
        } else {
            gridTier = 3;
        }
        final StatusSnapshot result =
            new StatusSnapshot(utc.utcText,
                // The panel levels run 2 (good), 1 (warning), 0; the strip's tiers run 1, 2, other.
                utc.authorityLevel == 2 ? 1 : (utc.authorityLevel == 1 ? 2 : 3),
                utcDescription,
                status,
                autoGpsGrid,
                manualFallback,
                gridTier);
        return result;
    }
}
