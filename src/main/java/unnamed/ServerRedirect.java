package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.net.InetSocketAddress;

/**
 * Where the requests to the servers the code names go. The setting "server_redirect" in the app's
 * settings ("radio_io_harness") holds host:port of a stand-in; when it is set, a request for
 * https://<server>/<path and query> goes to http://host:port/<server>/<path and query>, and the
 * PSK Reporter datagrams go to host:port. A server the code reaches over its own TCP socket goes to
 * the address the setting names for it after the first, as in "127.0.0.1:8080
 * mqtt.pskreporter.info=127.0.0.1:8883" (the HTTP stand-ins hold host:port), else to host:port too.
 * When it is unset every address stays as the code names it.
 */
public final class ServerRedirect {
    public static final String PREFERENCE_KEY = "server_redirect";

    private ServerRedirect() {
    }

    /** The host:port the setting holds, or "" when it is unset or no application is running. */
    public static String target() {
        return entries()[0];
    }

    /** The setting's addresses: host:port first, then the "server=host:port" entries. */
    private static String[] entries() {
        SharedPreferences preferences = preferences();
        String value = preferences == null ? null : preferences.getString(PREFERENCE_KEY, "");
        return (value == null ? "" : value.trim()).split("\\s+");
    }

    /** The address to ask for address: unchanged when the setting is unset. */
    public static String url(String address) {
        String target = target();
        int scheme = address == null ? -1 : address.indexOf("://");
        if (target.isEmpty() || scheme < 0) {
            return address;
        }
        return "http://" + target + "/" + address.substring(scheme + 3);
    }

    /** The host and port datagrams go to instead of the named server, or null when unset. */
    public static InetSocketAddress datagramTarget() {
        return address(target());
    }

    /** Where a TCP connection to host and port goes: unchanged when the setting is unset. */
    public static InetSocketAddress socketTarget(String host, int port) {
        for (String entry : entries()) {
            if (entry.startsWith(host + "=")) {
                return address(entry.substring(host.length() + 1));
            }
        }
        InetSocketAddress target = datagramTarget();
        return target != null ? target : new InetSocketAddress(host, port);
    }

    private static InetSocketAddress address(String target) {
        int colon = target.lastIndexOf(':');
        if (colon <= 0) {
            return null;
        }
        return new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
    }

    /**
     * The network clients are static and hold no Context, so the running application is taken
     * from ActivityThread (an internal API, reached through reflection as ProcessUtils does).
     */
    private static SharedPreferences preferences() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread", false,
                    ServerRedirect.class.getClassLoader());
            Object application = activityThread.getDeclaredMethod("currentApplication").invoke(null);
            return application instanceof Application
                    ? ((Application) application).getSharedPreferences("radio_io_harness", Context.MODE_PRIVATE)
                    : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }
}
