package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The spots map's NWS radar overlay and its poll: switched on, the radar layer is drawn over the
 * map and its tiles are fetched again every five minutes while the page is shown; the state the
 * status reads is kept in radarState. timer and presenter are the poll itself, under the names its
 * callers start and refresh it by.
 */
public final class PollTask implements Runnable {
    private static final long INTERVAL_MS = 300000L;

    public final PollTask presenter;
    public final PollTask timer;
    public final MapView map;
    public final TileBitmapCache cache;
    public final AtomicReference radarState;
    private final Handler handler;
    // The radar is on (armed too); the page's map is shown (ready too) until stop.
    public boolean enabled;
    public boolean visible = true;
    public boolean stopped;
    public boolean cancelled;
    public boolean armed;
    public boolean ready = true;
    public boolean started;
    public boolean lastResult;
    public long lastRefresh;
    public long startedAtMillis;

    public PollTask(MapView map, TileBitmapCache cache, AtomicReference radarState) {
        this.presenter = this;
        this.timer = this;
        this.map = map;
        this.cache = cache;
        this.radarState = radarState;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        if (stopped || cancelled || !enabled || !visible) {
            return;
        }
        long now = Clock.source.getAsLong();
        // A clock that went backwards also refreshes.
        if (now < lastRefresh || now - lastRefresh >= INTERVAL_MS) {
            lastRefresh = now;
            scheduleRefresh();
        }
        reschedule(false);
    }

    /** Fetches the radar tiles of the map's view again: the radar's frame is replaced every few minutes. */
    public void scheduleRefresh() {
        TileLayer radar = map.radarLayer;
        if (radar != null) {
            radar.refresh(true);
        }
    }

    /** Starts the poll with a refresh now. */
    public void start() {
        if (stopped || cancelled) {
            return;
        }
        started = true;
        lastRefresh = Long.MIN_VALUE / 2;
        reschedule(true);
    }

    /** Drops any queued run and queues the next one, now or one interval from now. */
    public void reschedule(boolean immediately) {
        handler.removeCallbacks(this);
        if (!started || stopped || cancelled) {
            return;
        }
        handler.postDelayed(this, immediately ? 0L : INTERVAL_MS);
    }

    public void finish(boolean success) {
        lastResult = success;
    }

    /** Switches the radar layer on or off, as the saved overlay setting says. */
    public void setEnabled(boolean enabled) {
        if (stopped) {
            return;
        }
        this.enabled = enabled;
        this.armed = enabled;
        AdifParser.showRadar(map, cache, enabled);
        radarState.set(new RadarState(enabled, 1, 1));
        if (enabled) {
            started = true;
        }
        reschedule(enabled);
    }

    /** The user's switch, once its save went through: the radar follows it as it follows the setting. */
    public void setActive(boolean active) {
        setEnabled(active);
    }

    public void stop() {
        stopped = true;
        visible = false;
        ready = false;
        handler.removeCallbacks(this);
    }
}
