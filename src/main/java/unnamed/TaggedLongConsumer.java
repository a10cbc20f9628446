/*
 * Dispatches each long to one action chosen by kind: 0 adds it to an AtomicLong, 1 applies it as a
 * frequency, 2 enqueues a tap trace, and anything else skips a station. target must match the type
 * its kind expects.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

public final class TaggedLongConsumer implements LongConsumer {
    public final int kind;
    public final Object target;

    public TaggedLongConsumer(int i, Object bridge) {
        this.kind = i;
        this.target = bridge;
    }

    @Override
    public final void accept(long j) {
        int i = this.kind;
        Object target = this.target;
        // A target of the wrong type for its kind throws ClassCastException at the cast.
        switch (i) {
            case 0:
                ((AtomicLong) target).addAndGet(j);
                return;
            case 1:
                FrequencyController controller = (FrequencyController) target;
                controller.applyFrequency(j);
                return;
            case 2:
                ReceiveHostAdapter receiveHostAdapter = (ReceiveHostAdapter) target;
                ClockHost clockHost = receiveHostAdapter.activity.services.clock;
                MainActivityBridge activity = clockHost.bridge;
                ((TxSlotTracer) clockHost.tracer).enqueueTrace(activity, "UI_AUX", "UI|event=TAP|action=tx-window", j);
                return;
            default:
                RuntimeServiceHub serviceHub = (RuntimeServiceHub) target;
                serviceHub.skipStation(j);
                return;
        }
    }
}
