package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The map page's end of a weather overlay save (WeatherOverlaySaveListener): it hears on the main
 * thread whether the save went through (a Boolean, as FlagUpdateConsumer hands it on). A save that
 * went through while the page is still open marks the overlay changed (changed[0]) and redraws the
 * map; the switch is always re-enabled, or reverted when the save failed, through consumer. The
 * listener's other state (the page's store, connection sink, listener and pending reference)
 * travels with it as it was.
 */
public final class WeatherOverlaySaveResult implements Consumer {
    public final SpotsHost store;
    public final AtomicBoolean cancelled;
    public final boolean[] changed;
    public final boolean enabled;
    public final ConnectionState sink;
    public final ResultCallback3 listener;
    public final AtomicReference pending;
    public final MapView context;
    public final CheckedChangeConsumer consumer;

    public WeatherOverlaySaveResult(SpotsHost store, AtomicBoolean cancelled, boolean[] changed, boolean enabled,
            ConnectionState sink, ResultCallback3 listener, AtomicReference pending, MapView context,
            CheckedChangeConsumer consumer) {
        this.store = store;
        this.cancelled = cancelled;
        this.changed = changed;
        this.enabled = enabled;
        this.sink = sink;
        this.listener = listener;
        this.pending = pending;
        this.context = context;
        this.consumer = consumer;
    }

    @Override
    public void accept(Object outcome) {
        boolean saved = Boolean.TRUE.equals(outcome);
        // A page closed while the save ran keeps its views as they are.
        if (saved && !cancelled.get()) {
            if (changed.length > 0) {
                changed[0] = true;
            }
            if (context != null) {
                context.invalidate();
            }
        }
        consumer.accept(Boolean.valueOf(saved));
    }
}
