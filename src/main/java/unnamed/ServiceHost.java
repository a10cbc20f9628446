package unnamed;

import app.belleto.app.MainActivity;

/**
 * What the sweep and transmit code needs from the screen's service side: the activity, the
 * controller that executes radio commands, and whether a transmission is under way; with the
 * helpers that stop every carrier and merge the failures.
 */
public final class ServiceHost {
    public final MainActivity activity;
    public final Object controller;

    public ServiceHost(MainActivity activity, Object controller) {
        this.activity = activity;
        this.controller = controller;
    }

    public boolean isTransmitting() {
        return activity.transmitActive;
    }

    /**
     * Stops every carrier, even after one fails; the first failure is returned with any later
     * ones attached as suppressed, or null when all stopped.
     */
    public static Exception stopAll(SweepCarrierPlayer[] carriers) {
        Exception failure = null;
        if (carriers == null) {
            return null;
        }
        for (SweepCarrierPlayer carrier : carriers) {
            if (carrier == null) {
                continue;
            }
            try {
                carrier.close();
            } catch (Exception e) {
                failure = combine(failure, e);
            }
        }
        return failure;
    }

    /** The first failure, with the second attached as suppressed; either may be null. */
    public static Exception combine(Exception first, Exception second) {
        if (first == null) {
            return second;
        }
        if (second != null && second != first) {
            first.addSuppressed(second);
        }
        return first;
    }
}
