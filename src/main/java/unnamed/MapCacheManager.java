/*
 * Drives automatic map-tile downloads around the device position. start hooks a listener into the
 * viewer and the session, registers a Wi-Fi network callback and passive location updates, then
 * fires connectivityListener once. downloadQueue receives positions from updateLocation and runs
 * its work on a single-thread executor. connectivityState holds the current Wi-Fi network under
 * its own lock, and isOnlineTileSource combines it with active and tileSource. releaseListeners
 * undoes what start registered; close calls it once, then stops the queue and the executor, and
 * setNetwork does nothing after close.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class MapCacheManager implements AutoCloseable {
    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final TileBitmapCache mapConfig;
    public final HistoryImporter sessionState;
    public final TaskSupplier locationSource;
    public final ActionConsumer3 logger;
    public final AppSupport registry;
    /**
     * One worker with a one-slot queue and AbortPolicy: a third task submitted while one runs and
     * one waits is rejected with RejectedExecutionException.
     */
    public final ThreadPoolExecutor executor;
    public final PositionTracker downloadQueue;
    /**
     * Its primary slot holds the current Wi-Fi Network; every read and write of it here
     * synchronizes on this object.
     */
    public final AppSupport connectivityState = new AppSupport(25);
    public final LocalCacheStore backoff = new LocalCacheStore(24,
            new LocalCacheStore(23, connectivityState));
    public final Releaser connectivityListener = new Releaser(this, 0);
    public ConnectivityManager connectivityManager;
    public NetworkCallback networkCallback;
    public LocationManager locationManager;
    public GpsLocationListener locationListener;
    public volatile MapProvider tileSource;
    public volatile boolean active;
    /**
     * Not volatile; it makes close run only once and turns setNetwork into a no-op afterwards.
     */
    public boolean closed;

    public MapCacheManager(Context context, TileBitmapCache viewer, HistoryImporter sessionState,
            TaskSupplier gps, ActionConsumer3 logger) {
        this.context = context;
        this.mapConfig = viewer;
        this.sessionState = sessionState;
        this.locationSource = gps;
        this.logger = logger;
        // The initial provider comes from the session status, so a non-null status of any other
        // type makes this cast throw ClassCastException.
        this.tileSource = (MapProvider) sessionState.status;
        // Runs only after the fields are assigned, so a null context fails here before any helper
        // is built from it.
        Objects.requireNonNull(context);
        this.registry = new AppSupport(new CacheDirSupplier(context, 2),
                new CacheDirSupplier(context, 3));
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(1), new NamedThreadFactory(8),
                new ThreadPoolExecutor.AbortPolicy());
        this.downloadQueue = new PositionTracker(new ActionConsumer3(8, executor),
                new SwitchFunction(0, mainHandler),
                new ConditionSupplier(4, viewer),
                new TaskRunner2(29, this));
    }

    /**
     * Starts the automatic downloads around the GPS position: each step undone by releaseListeners
     * (the viewer's idle moments, the map-source choice, the Wi-Fi network, the GPS fixes) resumes
     * them, and they run while the source is online and Wi-Fi is up.
     */
    public final void start() {
        active = true;
        mapConfig.listener = new TaskRunnable5(9, downloadQueue);
        ((LinkedHashSet) sessionState.context).add(connectivityListener);
        // A missing or failing ConnectivityManager is only logged; a null service makes the
        // register call throw, which is caught here, and location updates are still started below.
        try {
            connectivityManager = context.getSystemService(ConnectivityManager.class);
            networkCallback = new NetworkCallback(this, mainHandler);
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), networkCallback);
        } catch (RuntimeException | LinkageError exception) {
            reportError(exception);
        }
        startLocationUpdates();
        // Called last, after every registration, so the listener runs once now instead of waiting
        // for the first network callback.
        connectivityListener.release();
    }

    /** The Wi-Fi network the tiles download over, or null once it is lost. */
    public final void setNetwork(Network network) {
        if (closed) return;
        if (network == null) {
            // A lost network goes through cancelDownload instead of having null stored directly.
            connectivityState.cancelDownload();
        } else {
            synchronized (connectivityState) {
                connectivityState.primary = network;
            }
        }
        // Runs in both branches, so the listener sees network gains and losses alike.
        connectivityListener.release();
    }

    @Override
    public final void close() {
        // Second and later calls return here, so listeners are released and the executor is shut
        // down once.
        if (closed) return;
        active = false;
        closed = true;
        // Listeners are released before the queue and executor stop, so callbacks are removed
        // before their targets shut down.
        releaseListeners();
        downloadQueue.close();
        // shutdownNow interrupts a running task and discards the one still queued.
        executor.shutdownNow();
    }

    /**
     * True only while active, with a network recorded, and with no provider chosen (Automatic) or
     * one of the three listed.
     */
    public final boolean isOnlineTileSource() {
        // Read once before the checks, so all the provider comparisons below use the same value.
        MapProvider source = tileSource;
        if (!active) {
            return false;
        }
        boolean hasNetwork;
        synchronized (connectivityState) {
            hasNetwork = (Network) connectivityState.primary != null;
        }
        if (!hasNetwork) {
            return false;
        }
        // Example: a null or AUTOMATIC source yields true; any provider outside these four yields
        // false even with Wi-Fi up.
        return source == null || source == MapProvider.AUTOMATIC || source == MapProvider.USGS
                || source == MapProvider.NRCAN || source == MapProvider.BKG_TOPPLUS;
    }

    /**
     * Registers for passive location fixes with no minimum time or distance, delivered on the main
     * looper; without fine location permission or a LocationManager it returns quietly and
     * registers nothing.
     */
    public final void startLocationUpdates() {
        try {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager = context.getSystemService(LocationManager.class);
            if (locationManager == null) {
                return;
            }
            locationListener = new GpsLocationListener(this);
            // The passive provider only receives fixes that other requests produce, so this does
            // not start a location source by itself.
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    0L, 0.0F,
                    locationListener, mainHandler.getLooper());
        } catch (RuntimeException | LinkageError exception) {
            reportError(exception);
        }
    }

    /**
     * Reads the current fix from locationSource and hands its latitude and longitude to
     * downloadQueue; a null fix is skipped, and any failure, including the cast, is logged.
     */
    public final void updateLocation() {
        try {
            GeoPoint current = (GeoPoint) locationSource.get();
            if (current != null) {
                downloadQueue.updatePosition(current.latitude, current.longitude);
            }
        } catch (RuntimeException | LinkageError exception) {
            reportError(exception);
        }
    }

    /**
     * Logs one pipe-separated record that names only the exception's simple class, for example
     * ending in SecurityException; the message and stack trace are not included.
     */
    public final void reportError(Throwable error) {
        try {
            logger.accept("MAP_CACHE|automatic download paused; retained tiles preserved|"
                    + error.getClass().getSimpleName());
        } catch (RuntimeException | LinkageError ignored) {
            // Failures while logging are ignored.
        }
    }

    /**
     * Stops the queue first, then clears the network state and the viewer and session hooks, then
     * unregisters the system callbacks. The callback fields are nulled before unregistering so a
     * repeat call skips them, and a failure in one unregister is logged without stopping the
     * other.
     */
    public final void releaseListeners() {
        downloadQueue.setActive(false);
        connectivityState.cancelDownload();
        mapConfig.listener = null;
        ((LinkedHashSet) sessionState.context).remove(connectivityListener);
        NetworkCallback callback = networkCallback;
        networkCallback = null;
        GpsLocationListener location = locationListener;
        locationListener = null;
        if (callback != null) {
            try {
                if (connectivityManager != null) {
                    connectivityManager.unregisterNetworkCallback(callback);
                }
            } catch (RuntimeException | LinkageError exception) {
                reportError(exception);
            }
        }
        if (location != null) {
            try {
                if (locationManager != null) {
                    locationManager.removeUpdates(location);
                }
            } catch (RuntimeException | LinkageError exception) {
                reportError(exception);
            }
        }
    }
}
