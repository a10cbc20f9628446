/*
 * Drains the pending records at most once, adds a coverage record when drops were counted, reports
 * counts through onStart and onFinish, and hands the batch to sender. If sender refuses or throws,
 * the count changes are reversed.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

/**
 * Drains the queued TX-attempt records once and hands them to a background submission, rolling
 * the counters back if the submission is rejected.
 */
public final class EventBatchFlusher {
  public long droppedCount;
  public boolean flushed;
  public final ArrayDeque pending = new ArrayDeque<>();
  public final Consumer sink;
  public final Filter sender;
  public final LongConsumer onStart;
  public final LongConsumer onFinish;

  public EventBatchFlusher(Consumer sink, Filter sender, LongConsumer onStart, LongConsumer onFinish) {
    this.sink = sink;
    this.sender = sender;
    this.onStart = onStart;
    this.onFinish = onFinish;
  }

  public final void flush() {
    final ArrayList records;
    final long dropped;
    synchronized (this) {
      // flushed is set under the lock, so any later call returns at once, even after a failed
      // submission.
      if (flushed) return;
      flushed = true;
      records = new ArrayList<>(pending);
      pending.clear();
      dropped = droppedCount;
    }
    if (dropped > 0) onStart.accept(dropped);
    if (dropped > 0) records.add("TX_ATTEMPT_COVERAGE|dropped=" + dropped);
    // The coverage record is not counted: three queued records with dropped = 2 give four records
    // and a count of 3.
    final long count = records.size() - (dropped > 0 ? 1 : 0);
    onFinish.accept(count);
    boolean accepted = false;
    try { accepted = sender.matches(new UiUpdate(this, records, count, 22)); }
    catch (RuntimeException | LinkageError refused) {
      accepted = false;
    }
    // On refusal onFinish receives -count, undoing its earlier call, and onStart receives count.
    if (!accepted) {
      onFinish.accept(-count);
      onStart.accept(count);
    }
  }
}
