/*
 * Runs a deferred logbook step chosen by kind. Kind 0 disposes the logbook view. Other kinds
 * reconcile the logbook on startup, either retrying a legacy binding or pushing local records and
 * starting a sync.
 */
package unnamed;

public final class RetryTask implements Runnable
{
	public final int kind;
	public final QrzLogbookPanel owner;

	public RetryTask(final QrzLogbookPanel owner, final int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (this.kind) {
		case 0: {
			((LogbookView) this.owner.controller).dispose();
			return;
		}
		default: {
			final QsoSyncManager session = (QsoSyncManager) this.owner.model;
			// Read once, so every record pushed in this pass gets the same timestamp.
			final long nowMillis = Clock.wallClock.getAsLong();
			try {
				// On result 3 the state is refreshed, a drain is queued and a retry is logged, and
				// the rest of the startup pass is skipped.
				if (session.validateLogbookBinding() == 3) {
					session.refreshQrzState();
					((DrainWorkScheduler) session.programStates).enqueueDrain();
					((DensityHolder) session.generation).log("QRZ_LOGBOOK|event=LEGACY_BINDING_RETRY");
					return;
				}
				((LocalBookHolder) session.lotwSpots).pushAll(nowMillis);
				session.refreshQrzState();
				// A sync is scheduled only when the sync state is ready and at least one item is
				// pending or waiting for retry.
				if (((ClubLogSyncState) session.retryTask).ready && ((ClubLogSyncState) session.retryTask).progress.pending + ((ClubLogSyncState) session.retryTask).progress.retry > 0) {
					session.scheduleQrzSync("startup");
				}
			}
			// The binding store sneaky-throws GeneralSecurityException, so Exception is caught.
			catch (Exception | LinkageError ex) {
				((DensityHolder) session.generation).log("QRZ_LOGBOOK|event=STARTUP_RECONCILE_FAILED|error=" + ex.getClass().getSimpleName());
			}
			return;
		}
		}
	}
}
