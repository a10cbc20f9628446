/*
 * Handles one downloaded QSO that needs review during a history import, as one step of a chained
 * batch. It takes the entry at the given index and records a history review for it with the
 * current time. It then raises the checked and retained counts and publishes a log line and a
 * status message. Finally it passes the new counts back to importLotwBatch so the import goes on
 * with the next entry.
 */
package unnamed;

import java.util.List;

public final class ReviewRetainedTask implements Runnable
{
	public final QsoSyncManager session;
	public final List entries;
	public final int index;
	public final SessionEntry sink;
	public final String callSign;
	public final ImportCounts stats;
	public final DateRange listener;
	public final List retained;
	public final List pending;

	public ReviewRetainedTask(final QsoSyncManager session, final List entries, final int index, final SessionEntry sink, final String callSign, final ImportCounts stats, final DateRange listener, final List retained, final List pending) {
		this.session = session;
		this.entries = entries;
		this.index = index;
		this.sink = sink;
		this.callSign = callSign;
		this.stats = stats;
		this.listener = listener;
		this.retained = retained;
		this.pending = pending;
	}

	@Override
	public final void run() {
		// The fields are copied into locals only to give them names that fit the import flow. None
		// of the values change.
		final QsoSyncManager lotwSession = this.session;
		final List downloaded = this.entries;
		final int index = this.index;
		final SessionEntry sink = this.sink;
		final String username = this.callSign;
		final ImportCounts state = this.stats;
		final DateRange criteria = this.listener;
		final List retainedMarkers = this.retained;
		final List retainedKeys = this.pending;
		try {
			final ConfigMap qso = (ConfigMap) downloaded.get(index);
			((LotwUploadManager) lotwSession.lock).recordHistoryReview(sink, qso, username, Clock.wallClock.getAsLong());
			// A new ImportCounts is built, so the caller's state is left unchanged. Checked and
			// retained go up by one, and downloaded, matched and added are carried over.
			final ImportCounts nextState = new ImportCounts(state.downloaded, state.checked + 1, state.matched, state.added, state.retained + 1);
			((LogbookRepository) ((RadioStartupHelper) lotwSession.context).state).publish("LOTW_HISTORY|event=REVIEW_RETAINED|call=" + BelletoUtils.normalizeUpper(qso.value("CALL")));
			lotwSession.publishStatus("LoTW QSO " + qso.value("CALL") + " on " + qso.value("QSO_DATE") + " needs review; " + nextState.summary() + "…", false);
			lotwSession.importLotwBatch(sink, criteria, retainedMarkers, downloaded, retainedKeys, nextState);
		}
		catch (Exception | LinkageError ex) {
			lotwSession.reportImportFailure(ex);
		}
	}
}
