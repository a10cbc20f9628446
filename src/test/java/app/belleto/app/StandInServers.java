package app.belleto.app;

import localservers.LocalServers;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import unnamed.ClockController;
import unnamed.ServerRedirect;

/** Starts the stand-in servers for a test and points the app's "server_redirect" setting at them. */
final class StandInServers extends ExternalResource {
    LocalServers servers;

    @Override
    protected void before() throws Throwable {
        servers = LocalServers.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("radio_io_harness", 0).edit()
                .putString(ServerRedirect.PREFERENCE_KEY, servers.address()).commit();
        ClockController.initClock(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        servers.close();
    }
}
