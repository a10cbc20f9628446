package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

// Scheduling state and cross-thread flags of a transmit sequence.
public final class TransmitState
  {
    public final AtomicBoolean        canceled     = new AtomicBoolean();
    public final AtomicBoolean        finished     = new AtomicBoolean();
    public final AtomicBoolean        armed        = new AtomicBoolean();
    public final AtomicReference      cancelReason = new AtomicReference();
    public final AtomicReference      lastRequest  = new AtomicReference();
    public final AtomicBoolean        failed       = new AtomicBoolean();
    // Set once the PCM tap saw the first non-silent samples of this sequence's waveform.
    public final AtomicBoolean        audioStarted = new AtomicBoolean();
    public volatile Thread          worker;
    // True while the radio is keyed for this sequence.
    public volatile boolean         active;
    public PairKey                  current;
    public PairKey                  pending;
    public PairKey                  queued;
    public PairKey                  last;
    public boolean                  stopped;
    public boolean                  paused;

    /**
     * Only the first non-blank reason is kept, trimmed. Later reasons are dropped by
     * compareAndSet.
     */
    public final void cancel(String reason)
      {
        if (reason != null && !reason.trim().isEmpty())
          cancelReason.compareAndSet(null, reason.trim());

        canceled.set(true);
        reset();

        // Worker is read once, so it cannot change between the null check and interrupt.
        var t = worker;

        if (t != null)
          t.interrupt();
      }

    /**
     * A cancel caused by a failure: the transmit ends as a failure, not as an operator cancel.
     */
    public final void cancelOnFailure(String reason)
      {
        failed.set(true);
        cancel(reason);
      }

    public final boolean isCanceledByFailure()
      {
        return canceled.get() && failed.get();
      }

    // Cleared before cleanup, so a cancel arriving then cannot interrupt the finished worker.
    public final void clearWorker()
      {
        worker = null;
      }

    /**
     * Sets stopped, which makes schedule refuse. Nothing in this class clears stopped again.
     */
    public final synchronized void reset()
      {
        current = pending = null;
        stopped = true;
      }

    public final boolean isFinished()
      {
        return finished.get();
      }

    public final boolean isCanceled()
      {
        return canceled.get();
      }

    public final synchronized PreparedQso currentRequest()
      {
        // Prefers the current pair, then pending, then the last recorded request.
        return current != null ? current.first : pending != null ? pending.first : (PreparedQso) lastRequest.get();
      }

    public final String cancelMessage()
      {
        String s = (String) cancelReason.get();
        return s == null ? "QSO transmit canceled" : s;
      }

    public final synchronized boolean schedule(PreparedQso t1, QsoContact contact)
      {
        PreparedQso active = (PreparedQso) lastRequest.get();

        // Accepts only while armed, not canceled or stopped, and when t1 matches the last
        // request's target key, slot and start time.
        if (t1 == null || active == null || !armed.get() || canceled.get() || stopped || t1.target.key != active.target.key || t1.slot != active.slot || t1.startTime != active.startTime)
          return false;

        // The accepted pair becomes both current and last.
        last    = current = new PairKey(t1, contact);
        return true;
      }
  }
