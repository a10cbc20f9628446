package unnamed;

import android.widget.Button;

/**
 * The cancel outcome of the activation notice: the confirm button comes back only while the
 * session has not been closed again since the notice opened and the form is still ready (the same
 * guard as ButtonEnableTask).
 */
public final class ConfirmButtonReset implements Runnable {
    public final ResourceCloser session;
    public final int generation;
    public final ConditionSupplier readiness;
    public final Button button;
    public final int kind;

    public ConfirmButtonReset(ResourceCloser session, int generation, ConditionSupplier readiness, Button button, int kind) {
        this.session = session;
        this.generation = generation;
        this.readiness = readiness;
        this.button = button;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.generation == this.session.closeCount && this.readiness.getAsBoolean()) {
            this.button.setEnabled(true);
        }
    }
}
