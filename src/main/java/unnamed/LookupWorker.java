/*
 * Holds the shared state of a background lookup: the worker thread, a running flag, the best
 * pending meter reading and a result text, plus a log that several threads may append to. Threads
 * exchange values through atomics and volatile fields, and the log is guarded by synchronizing on
 * the builder itself. offerBest keeps the strongest reading offered so far, and close stops the
 * thread.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class LookupWorker implements AutoCloseable {
	public volatile Thread worker;
	public final AtomicBoolean running = new AtomicBoolean();
	public final AtomicReference pending = new AtomicReference();
	public final AtomicReference result = new AtomicReference();
	public final ImportTally buffer = new ImportTally();
	public final StringBuilder log = new StringBuilder();
	public final AtomicBoolean finished = new AtomicBoolean();
	public volatile long startedAt = -1;
	public volatile int state = 1;

	public LookupWorker() {
	}

	@Override
	public final void close() {
		// The flag is cleared before the interrupt, so it already reads false when the thread
		// wakes.
		this.running.set(false);
		Thread thread = this.worker;
		if (thread == null) {
			return;
		}
		thread.interrupt();
		try {
            // Waits at most 500 ms; if the thread is still alive after that, close returns anyway.
            thread.join(500L);
        } catch (InterruptedException ex) {
            // Restores the caller's interrupt status, which catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

	public final String getResultText() {
		return (String)this.result.get();
	}

	/** Appends this worker's log lines, then its result text, each ending a line. */
	public final void appendTrace(StringBuilder out) {
		synchronized (this.log) {
			if (this.log.length() > 0) {
				out.append(this.log).append('\n');
			}
		}
		String result = getResultText();
		if (result != null) {
			out.append(result).append('\n');
		}
	}

	public final void appendLog(String text) {
		synchronized (this.log) {
			this.log.append(text);
		}
	}

	public final void  offerBest(MeterReadings entry) {
		if (entry != null) {
			// A reading with neither a finite power nor a finite percentage scores -1.0 and is
			// dropped here.
			if (score(entry) < 0.0) {
				return;
			}

			// Compare-and-set loop: if another thread replaced pending between the read and the
			// swap, the CAS fails and the comparison is redone against the new value. A tie keeps
			// the current reading, so a new 5.0 against a current 5.0 changes nothing.
			while (true) {
				Object current = this.pending.get();
				double currentVal;
				if (current == null) {
					currentVal = -1.0;
				} else {
					currentVal = score((MeterReadings) current);
				}

				if (score(entry) <= currentVal) {
					break;
				}

				if (this.pending.compareAndSet(current, entry)) {
					break;
				}
			}
		}
	}

	/**
	 * The strength of a reading: forward power in watts when the radio reports it, else the meter
	 * percentage, else -1.0 so the reading is never kept.
	 */
	public static double score(MeterReadings reading) {
		if (reading.power != null && Double.isFinite(reading.power)) {
			return reading.power;
		}
		if (reading.powerPercent != null && Double.isFinite(reading.powerPercent)) {
			return reading.powerPercent;
		}
		return -1.0;
	}
}
