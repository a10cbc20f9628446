package unnamed;

import java.util.Collections;

/**
 * A flag change that the TX offset control runs when its gate allows, by kind. Kind 0 is the
 * offset lock switch: the new lock state goes in as a phase-2 plan change at once. When the
 * control applies nothing, deferred[0] tells the caller to queue the change for the next
 * transmit instead.
 */
public final class BoolTaskRunnable implements Runnable {
    public final OffsetControl control;
    public final boolean[] deferred;
    public final boolean value;
    public final int kind;

    public BoolTaskRunnable(OffsetControl control, boolean[] deferred, boolean value, int kind) {
        this.control = control;
        this.deferred = deferred;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                if (!control.submitChanges("TX offset lock change",
                        Collections.singletonList(new PhaseInfo(2, 0, value)), false)) {
                    deferred[0] = true;
                }
                return;
            default:
                throw new IllegalStateException("BoolTaskRunnable kind " + kind + " has no action");
        }
    }
}
