package app.belleto.app;

import unnamed.RuntimeServiceHub;

/**
 * The app-wide module of the activity's component set: the service hub whose settings hold the
 * app-wide preferences (the PSK time window among them).
 */
public final class AppModule {
    public final RuntimeServiceHub services;

    public AppModule(RuntimeServiceHub services) {
        this.services = services;
    }
}
