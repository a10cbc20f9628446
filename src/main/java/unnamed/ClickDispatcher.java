/*
 * Handles a click on a space weather panel control by refreshing one of two data sources reached
 * through the panel's host: kind 0 refreshes the terrain cache, and any other kind refreshes the
 * space weather monitor. After its guard checks, each branch tests connectivity and records the
 * result on its target. With no connection it sets a status message and publishes state instead of
 * refreshing.
 */
package unnamed;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final SpaceWeatherPanel owner;

    public ClickDispatcher(SpaceWeatherPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                TerrainCacheManager mgr = owner.host.terrainCache;
                // Ignores the click while the manager is closed, inactive, still has no location,
                // or is already refreshing.
                if (mgr.closed || !mgr.active || mgr.location == null || mgr.refreshing) {
                    return;
                }
                boolean connected = mgr.isInternetAvailable();
                mgr.reachable = connected;
                if (!connected) {
                    mgr.statusMessage = "Internet unavailable";
                    mgr.publishState();
                    return;
                }
                mgr.refresh();
                return;
            }
            default: {
                SpaceWeatherMonitor monitor = owner.host.spaceWeather;
                if (monitor.closed || !monitor.started) {
                    return;
                }
                boolean connected2 = monitor.isInternetAvailable();
                // A change in connectivity bumps the epoch and clears fresh. An unchanged state
                // leaves both alone.
                if (monitor.internetAvailable != connected2) {
                    monitor.connectivityEpoch++;
                    monitor.fresh = false;
                }
                monitor.internetAvailable = connected2;
                if (!connected2) {
                    monitor.statusMessage = "Internet unavailable";
                    monitor.publishState();
                    return;
                }
                monitor.refresh(true);
                return;
            }
        }
    }
}
