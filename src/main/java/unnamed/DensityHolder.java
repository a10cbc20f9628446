package unnamed;

import android.content.res.Resources;

/**
 * What the QRZ logbook panels share from the service hub: its log, its owner for tasks and the
 * session, and the screen density for sizes given in dp. density and display are this holder, so a
 * size reads the same from either name.
 */
public final class DensityHolder {
    public final RuntimeServiceHub serviceHub;
    public final RuntimeServiceHub owner;
    public final RuntimeServiceHub state;
    public final DensityHolder density;
    public final DensityHolder display;

    public DensityHolder(RuntimeServiceHub deps) {
        this.serviceHub = deps;
        this.owner = deps;
        this.state = deps;
        this.density = this;
        this.display = this;
    }

    /** dp to whole pixels, rounded, at the display's density. */
    public final int dp(int value) {
        return Math.round(value * Resources.getSystem().getDisplayMetrics().density);
    }

    public final void logMessage(String message) {
        serviceHub.logMessage(message);
    }

    public final void record(String message) {
        logMessage(message);
    }

    public final void log(String message) {
        logMessage(message);
    }
}
