package unnamed;

import app.belleto.app.Decoder;
import java.util.function.Predicate;

/**
 * Picks out the queued windows that a newly admitted decode supersedes: a window of the same mode
 * and start that is still waiting is dropped, since the new job covers the same audio at a later
 * stage. Each dropped window is counted and noted in the decoder's trace.
 */
public final class QueueFilterPredicate implements Predicate<Runnable> {
    public final Decoder decoder;
    public final PrioritizedTask task;

    public QueueFilterPredicate(Decoder decoder, PrioritizedTask task) {
        this.decoder = decoder;
        this.task = task;
    }

    @Override
    public boolean test(Runnable queued) {
        if (!(queued instanceof PrioritizedTask waiting) || waiting == task) {
            return false;
        }
        DecodeJob next = task.task;
        DecodeJob old = waiting.task;
        if (old.mode != next.mode || old.windowStart != next.windowStart) {
            return false;
        }
        decoder.supersededCount.incrementAndGet();
        decoder.trace.setWindowNote(old.mode, old.windowStart, old.stage, "superseded by " + next.stage);
        return true;
    }
}
