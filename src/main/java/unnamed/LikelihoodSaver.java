/*
 * Coalesces scoring snapshots so that only one save is queued at a time. scheduleSave keeps the
 * latest snapshot and submits a task under a fresh sequence number, and onSaveFailed ends only the
 * save whose sequence matches. close waits while a save is running, then commits any pending
 * snapshot synchronously. The object's monitor guards closed, saving, saveSeq and pendingSnapshot.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.function.Consumer;

/**
 * Queued writer for QSO scoring snapshots in SharedPreferences.
 */
public final class LikelihoodSaver implements AutoCloseable {
	public final SharedPreferences prefs;
	public final SwitchedCallback queue;
	public final Consumer<String> warningSink;
	public boolean closed;
	public boolean saving;
	public long saveSeq;
	public String pendingSnapshot;

	public LikelihoodSaver(SharedPreferences prefs, SwitchedCallback queue, Consumer<String> warningSink) {
		this.prefs = prefs;
		this.queue = queue;
		this.warningSink = warningSink;
	}

	@Override
	public final void close() throws InterruptedException {
		String snapshot;
		synchronized (this) {
			closed = true;
			while (saving) wait();
			snapshot = pendingSnapshot;
		}
		if (snapshot != null) {
			if (prefs.edit().putString("qso_likelihood_calibration_v1", snapshot).commit()) {
				synchronized (this) {
					// The snapshot is cleared only after commit reports success, so a failed
					// commit leaves it pending.
					pendingSnapshot = null;
				}
			} else {
				SpotClient.raiseStateMessage("Scoring snapshot was not committed");
			}
		}
	}

	public final void onSaveFailed(long seq, Throwable throwable) {
		synchronized (this) {
			// A call whose sequence no longer matches is ignored, so it cannot end a newer save.
			if (!saving || saveSeq != seq) return;
			saving = false;
			notifyAll();
		}
		String message = "QSO scoring save unavailable; snapshot retained: " + throwable;
		try {
			warningSink.accept(message);
		} catch (RuntimeException | LinkageError ignored) {
		}
	}

	/** Records the snapshot and queues a save unless one is already running. */
	public final void scheduleSave(String snapshot) {
		long seq;
		synchronized (this) {
			if (closed) return;
			pendingSnapshot = snapshot;
			// While a save is running, the new snapshot only replaces pendingSnapshot and no
			// second task is queued.
			if (saving) return;
			saving = true;
			seq = ++saveSeq;
		}
		try {
			if (queue.submitTask("qso-likelihood-save", new IndexedTask(18, this),
					new IndexedCallback(this, seq, 3)) == null) {
				onSaveFailed(seq, new IllegalStateException("Storage queue unavailable"));
			}
		} catch (RuntimeException | LinkageError failure) {
			onSaveFailed(seq, failure);
		}
	}
}
