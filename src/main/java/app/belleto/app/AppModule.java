package app.belleto.app;

import unnamed.DiagnosticsReport;
import unnamed.RuntimeServiceHub;

/**
 * The app-wide module of the activity's component set: the service hub whose settings hold the
 * app-wide preferences (the PSK time window among them).
 */
public final class AppModule {
    public final RuntimeServiceHub services;
    /**
     * The app-wide diagnostics report, empty at first. Writers append to it under its monitor,
     * and DiagnosticsSupplier reads it under the same monitor.
     */
    public final DiagnosticsReport sharedReport = new DiagnosticsReport();

    public AppModule(RuntimeServiceHub services) {
        this.services = services;
    }
}
