package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The map page's end of a weather alerts save (WeatherOverlaySaveListener): it hears on the main
 * thread whether the save went through (a Boolean, as FlagUpdateConsumer hands it on). While the
 * page's build is active (the listener's flag), a save that went through switches the alerts as
 * the minute refresh would: the presenter shows them through sink's listener, or is reset with the
 * pending outcome and the map's overlay cleared; changed keeps the applied state, so the refresh
 * does not switch them again. The switch is re-enabled, or reverted when the save failed, through
 * consumer.
 */
public final class WeatherOverlaySaveResult implements Consumer {
    public final SpotsHost store;
    public final AtomicBoolean active;
    public final boolean[] changed;
    public final boolean enabled;
    public final NwsAlertPresenter sink;
    public final DispatchingConsumer3 listener;
    public final AtomicReference pending;
    public final MapView context;
    public final CheckedChangeConsumer consumer;

    public WeatherOverlaySaveResult(SpotsHost store, AtomicBoolean active, boolean[] changed, boolean enabled,
            NwsAlertPresenter sink, DispatchingConsumer3 listener, AtomicReference pending, MapView context,
            CheckedChangeConsumer consumer) {
        this.store = store;
        this.active = active;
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
        if (saved && active.get()) {
            changed[0] = enabled;
            if (enabled) {
                sink.setListener(listener);
            } else {
                sink.reset();
                pending.set(null);
                context.setOverlayPaths(null, null);
            }
        }
        consumer.accept(Boolean.valueOf(saved));
    }
}
