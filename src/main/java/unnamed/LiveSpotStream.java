package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;

/**
 * The spot monitor's live spot stream: one connection of its client at a time, opened on the
 * stream's handler thread, retried with a growing delay after a failure and dropped on shutdown.
 * enabled is what the monitor wants; closed ends the stream for good.
 */
public class LiveSpotStream {
    /** Retry delays: 5 s after the first failure, doubled after each further one, at most 5 min. */
    public static final class Backoff {
        public static final long FIRST_MILLIS = 5_000L;
        public static final long MAX_MILLIS = 300_000L;
        private long next = FIRST_MILLIS;

        public synchronized void reset() {
            next = FIRST_MILLIS;
        }

        /** The delay to wait now; the one after it is twice as long, up to MAX_MILLIS. */
        public synchronized long nextDelay() {
            long delay = next;
            next = Math.min(MAX_MILLIS, next * 2L);
            return delay;
        }
    }

    public final Context context;
    public final Handler handler;
    public final StreamClient client;
    public final StreamListener listener;
    public final ObserverRegistry registry;
    public final StreamObserver observer;
    public final Backoff backoff = new Backoff();
    public volatile boolean closed;
    public volatile boolean enabled;
    public volatile AutoCloseable connection;
    public volatile StreamState current;
    public volatile Throwable lastFailure;
    public ConnectivityManager connectivity;
    public ConnectivityManager.NetworkCallback networkCallback;
    private Runnable pendingAttempt;
    private int shutdowns;

    public LiveSpotStream(Context context, Handler handler, StreamClient client, StreamListener listener,
                          ObserverRegistry registry, StreamObserver observer) {
        this.context = context;
        this.handler = handler;
        this.client = client;
        this.listener = listener;
        this.registry = registry;
        this.observer = observer;
    }

    /**
     * Plans the next connection attempt after the backoff delay; a plan already waiting is
     * replaced, so at most one attempt is pending.
     */
    public synchronized void schedule() {
        if (pendingAttempt != null) {
            handler.removeCallbacks(pendingAttempt);
        }
        if (closed || !enabled) {
            pendingAttempt = null;
            return;
        }
        final Runnable attempt = () -> {
            synchronized (LiveSpotStream.this) {
                pendingAttempt = null;
            }
            if (connection == null) {
                connectNow();
            }
        };
        pendingAttempt = attempt;
        handler.postDelayed(attempt, backoff.nextDelay());
    }

    /** Opens a connection on the handler thread unless one exists or the stream is off. */
    public void resume() {
        if (closed || !enabled) {
            return;
        }
        handler.post(() -> {
            if (connection == null) {
                connectNow();
            }
        });
    }

    private void connectNow() {
        if (closed || !enabled || connection != null) {
            return;
        }
        final int generation;
        synchronized (this) {
            generation = shutdowns;
        }
        try {
            final AutoCloseable opened = client.connect();
            final boolean kept;
            synchronized (this) {
                kept = generation == shutdowns;
                if (kept) {
                    connection = opened;
                }
            }
            if (!kept) {
                try {
                    opened.close();
                } catch (Exception e) {
                    lastFailure = e;
                }
                return;
            }
            backoff.reset();
            publish(new StreamState(true, System.currentTimeMillis(), "Live spots connected"));
        } catch (Exception e) {
            reportFailure(e);
            schedule();
        }
    }

    /** Drops the connection and the pending attempt, and stops following the network. */
    public void shutdown() {
        synchronized (this) {
            shutdowns++;
            if (pendingAttempt != null) {
                handler.removeCallbacks(pendingAttempt);
                pendingAttempt = null;
            }
        }
        final AutoCloseable open = connection;
        connection = null;
        if (open != null) {
            try {
                open.close();
            } catch (Exception e) {
                lastFailure = e;
            }
        }
        final ConnectivityManager manager = connectivity;
        final ConnectivityManager.NetworkCallback callback = networkCallback;
        networkCallback = null;
        if (manager != null && callback != null) {
            try {
                manager.unregisterNetworkCallback(callback);
            } catch (RuntimeException e) {
                lastFailure = e;
            }
        }
        client.onUpdate = null;
        listener.setOnline(false);
        publish(new StreamState(false, System.currentTimeMillis(), "Live spots off"));
    }

    /** True when the active network offers Internet; false without a connectivity service. */
    public boolean isOnline() {
        ConnectivityManager manager = connectivity;
        if (manager == null) {
            manager = context.getSystemService(ConnectivityManager.class);
        }
        if (manager == null) {
            return false;
        }
        final NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Keeps the failure, drops a broken connection and tells the observers the stream is down. */
    public void reportFailure(Throwable failure) {
        lastFailure = failure;
        connection = null;
        final String message = failure.getMessage();
        publish(new StreamState(false, System.currentTimeMillis(),
                "Live spots failed: " + (message == null ? failure.getClass().getSimpleName() : message)));
    }

    /** The registry keeps the newest state; every registered observer is told it. */
    private void publish(StreamState state) {
        current = state;
        final Object[] observers;
        synchronized (registry) {
            registry.state = state;
            observers = registry.observers.toArray();
        }
        for (Object each : observers) {
            ((StreamObserver) each).onStreamState(state);
        }
    }
}
