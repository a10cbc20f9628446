package unnamed;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Receives the outcome of one StationSetupPanel.applyChanges save. Only the first outcome counts;
 * it clears the panel's busy flag, records the saved control values as the panel's last values
 * when the save succeeded and no refresh happened since it started, and hands the outcome on
 * while the decision still holds (for a dialog: while it is showing).
 */
public final class SaveResultHandler implements Consumer {
    public final StationSetupPanel panel;
    public final AtomicBoolean done;
    public final long sequence;
    public final BooleanSupplier decision;
    public final AtomicReference pending;
    public final Consumer consumer;

    public SaveResultHandler(StationSetupPanel panel, AtomicBoolean done, long sequence,
            BooleanSupplier decision, AtomicReference pending, Consumer consumer) {
        this.panel = panel;
        this.done = done;
        this.sequence = sequence;
        this.decision = decision;
        this.pending = pending;
        this.consumer = consumer;
    }

    @Override
    public void accept(Object result) {
        // The settings call may report both a failure and a late result; the second is dropped.
        if (!done.compareAndSet(false, true)) {
            return;
        }
        Outcome outcome = (Outcome) result;
        panel.busy = false;
        // A refresh during the save advanced saveSequence and already took a newer snapshot.
        if (outcome.success && panel.saveSequence == sequence) {
            panel.lastValues = (List) pending.get();
        }
        if (decision.getAsBoolean()) {
            consumer.accept(outcome);
        }
    }
}
