/*
 * Loads the map viewport from the settings hub on the first attach, caches it under a lock, and
 * applies it to each map view passed to attach. It then points that view's viewport listener back
 * at this worker. After close, attach returns at once and the executor takes no new work.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads the saved map viewport once and applies it to attached map views. */
public final class BackgroundWorker implements AutoCloseable {
    public final MessageForwarder callbacks;
    @NonNull
    public final ExecutorService executor;
    public MapCamera cachedSetting;
    public final Object lock;
    public final RuntimeServiceHub settings;
    public boolean loaded;
    public volatile boolean closed;

    public BackgroundWorker(@NonNull final RuntimeServiceHub settings, @NonNull final MessageForwarder callbacks) {
        super();
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(13));
        this.lock = new Object();
        this.settings = settings;
        this.callbacks = callbacks;
    }

    @Override
    public final void close() {
        this.closed = true;
        // shutdown lets already queued tasks finish but refuses new submissions.
        this.executor.shutdown();
    }

    public boolean started;

    /**
     * Loads and applies the persisted map viewport when the map control becomes available.
     *
     * @param mapView map view
     */
    public final void attach(@NonNull final MapView mapView) {
        if (this.closed) { return; }
        final MapCamera camera;
        synchronized (this.lock) {
            // The first attach loads and sets loaded even when the result is null, so a missing
            // viewport is not looked up again on later calls.
            if (!this.loaded) {
                final RuntimeServiceHub settings = this.settings;
                this.cachedSetting = settings == null ? null : settings.loadMapViewport();
                this.loaded = true;
            }
            camera = this.cachedSetting;
        }
        // With no saved viewport the view keeps its current state, and the listener below is still
        // installed.
        if (camera != null) {
            mapView.viewport.setState(camera.latitude, camera.longitude, camera.zoom, camera.locked);
            mapView.invalidate();
        }
        mapView.viewportListener = new ActionDispatcher(25, this);
    }

    public boolean pending;
}
