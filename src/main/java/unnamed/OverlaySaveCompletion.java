package unnamed;

import java.util.function.Consumer;

/**
 * The main-thread end of a weather overlay save: on a committed save the overlay form's flag pair
 * (alerts first, radar second) takes the new flag, as FlagUpdateConsumer updates it; then next
 * hears whether the save went through.
 */
public final class OverlaySaveCompletion implements Consumer {
    public final ServiceRefs services;
    public final boolean radar;
    public final boolean enabled;
    public final Consumer next;

    public OverlaySaveCompletion(ServiceRefs services, boolean radar, boolean enabled, Consumer next) {
        this.services = services;
        this.radar = radar;
        this.enabled = enabled;
        this.next = next;
    }

    @Override
    public void accept(Object outcome) {
        new FlagUpdateConsumer((RadioOperatingController) services.controller, !radar, enabled, next).accept(outcome);
    }
}
