package unnamed;

import java.util.function.LongConsumer;

/** Helpers of the QSO controls. */
public final class QsoUtils {
    private QsoUtils() {
    }

    /**
     * Runs a tapped control's action, then hands the tap time to the trace consumer. The time is
     * read on the app clock before the action runs, so the trace records when the operator tapped,
     * not when the action finished.
     */
    public static void runThen(Runnable action, LongConsumer trace) {
        long tappedAt = Clock.source.getAsLong();
        action.run();
        trace.accept(tappedAt);
    }
}
