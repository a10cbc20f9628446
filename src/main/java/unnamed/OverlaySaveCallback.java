package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * What a weather overlay save reports back to its switch: the save is no longer running, a save
 * that went through becomes the overlay's state and marks it changed (flags[0]), and the switch is
 * re-enabled, or reverted when the save failed, through the completion.
 */
public final class OverlaySaveCallback implements Consumer {
    public final WeatherOverlayController controller;
    public final AtomicBoolean saving;
    public final boolean[] flags;
    public final boolean enabled;
    public final OverlayState state;
    public final CheckedChangeConsumer completion;

    public OverlaySaveCallback(WeatherOverlayController controller, AtomicBoolean saving, boolean[] flags,
            boolean enabled, OverlayState state, CheckedChangeConsumer completion) {
        this.controller = controller;
        this.saving = saving;
        this.flags = flags;
        this.enabled = enabled;
        this.state = state;
        this.completion = completion;
    }

    @Override
    public void accept(Object outcome) {
        boolean saved = Boolean.TRUE.equals(outcome);
        saving.set(false);
        if (saved) {
            state.enabled = enabled;
            if (flags.length > 0) {
                flags[0] = true;
            }
        }
        completion.accept(Boolean.valueOf(saved));
    }
}
