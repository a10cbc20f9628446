package unnamed;

import java.util.function.Consumer;

public final class ClubLogReviewConsumer implements Consumer {
	public final HistoryImporter host;
	public final java.lang.String reviewKey;
	public final int rangeEnd;
	public final int rangeStart;
	public final int retries;
	public final ExchangeBuilder onDone;

	public ClubLogReviewConsumer(final HistoryImporter host, final int rangeEnd, final int rangeStart, final ExchangeBuilder onDone, final java.lang.String reviewKey, final int retries) {
		super();
		this.host = host;
		this.rangeEnd = rangeEnd;
		this.rangeStart = rangeStart;
		this.onDone = onDone;
		this.reviewKey = reviewKey;
		this.retries = retries;
	}

	/**
	 * Codes 1 and 2 on a range of more than one entry retry with a batch half as large, never
	 * below 1. For example, a range from 10 to 16 retries with batches of 3.
	 */
	@Override
	public final void accept(final Object p1) {
		final ItemGroup service = (ItemGroup)p1;
		final ClockHost clock = (ClockHost)((AppSupport)this.host.context).primary;
		if (service.code == 1 || service.code == 2) {
			final int count = this.rangeEnd - this.rangeStart;
			if (count > 1) {
				clock.logMessage("CLUBLOG_HISTORY|event=NARROW_REVIEW_BATCH" + "|from=" + this.rangeStart + "|to=" + this.rangeEnd);
				this.host.scheduleMerge(this.onDone, this.reviewKey, this.rangeStart, this.retries, Math.max(1, count / 2));
				return;
			}
		}
		// A code 2 on a single entry saves the review in the background, and the import ends with
		// a message if the runner refuses the task. Any other result ends with the service label.
		if (service.code == 2 && this.rangeEnd - this.rangeStart == 1) {
			if (!clock.activity.scopedTasks.submit(new ReviewHistoryUpdater(this.host, this.onDone, this.reviewKey, this.rangeStart, service, this.retries), "clublog-history-retain-review")) {
				this.host.endWithMessage("ClubLog history review could not be saved; progress was kept.");
			}
			return;
		}
		this.host.endWithMessage(service.label);
	}
}
