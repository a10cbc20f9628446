/*
 * Handles an overlay toggle result by packing the captured state, the new enabled value and the
 * consumer into a WeatherOverlaySaveResult. It then submits a "weather-overlay-save" task on the
 * controller's task runner, with an OverlaySaveWork and a FlagUpdateConsumer that receives that
 * result.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class WeatherOverlaySaveListener implements ResultCallback5 {
    public final SpotsHost store;
    /**
     * cancelled, changed and pending are held by reference and passed into each result, so every
     * save started here shares the same objects.
     */
    public final AtomicBoolean cancelled;
    public final boolean[] changed;
    public final NwsAlertPresenter sink;
    public final DispatchingConsumer3 listener;
    public final AtomicReference pending;
    public final MapView context;

    public WeatherOverlaySaveListener(SpotsHost store, AtomicBoolean cancelled, boolean[] changed, NwsAlertPresenter sink, DispatchingConsumer3 listener, AtomicReference pending, MapView context) {
        this.store = store;
        this.cancelled = cancelled;
        this.changed = changed;
        this.sink = sink;
        this.listener = listener;
        this.pending = pending;
        this.context = context;
    }

    @Override // unnamed.ResultCallback5
    public final void onResult(boolean enabled, CheckedChangeConsumer consumer) {
        SpotsHost store = this.store;
        RadioOperatingController controller = store.controller;
        // A new result is built for each call, so each save carries its own enabled value and
        // consumer.
        WeatherOverlaySaveResult result = new WeatherOverlaySaveResult(store, this.cancelled, this.changed, enabled, this.sink, this.listener, this.pending, this.context, consumer);
        ServiceRefs services = new ServiceRefs(controller.taskRunner, controller, null);
        // true is the first flag of the overlay pair (the alerts overlay, OverlaySource.ALERTS):
        // the setting is stored, then the flag pair is updated as FlagUpdateConsumer does.
        ((TaskRunner) controller.taskRunner).submit("weather-overlay-save", new OverlaySaveWork(services, false, enabled), new FlagUpdateConsumer(controller, true, enabled, result), null);
    }
}
