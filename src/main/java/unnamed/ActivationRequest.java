package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A snapshot of the SWR sweep, taken under the sweep controller's lock: its state, status message,
 * plan and the readings so far. The readings are copied, so later readings do not show here.
 */
public final class ActivationRequest {
    public final int state;
    public final String message;
    public final SweepPlan config;
    public final List results;

    public ActivationRequest(int state, String message, SweepPlan config, List results) {
        this.state = state;
        this.message = message;
        this.config = config;
        this.results = results == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList(results));
    }

    /** Sweeping (4), restoring (5) and stopping (6) all count as running, as in the controller. */
    public boolean isRunning() {
        return state == 4 || state == 5 || state == 6;
    }
}
