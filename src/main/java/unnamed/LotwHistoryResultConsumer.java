/*
 * Handles one result of a history download step, branching on its code. Code 1 splits colliding
 * items into groups and continues the batch import. Code 2 either submits a review task for a
 * segment that cannot be halved, or halves the segment and queues both halves ahead of the
 * remaining segments. Any other code stops the import with the date range, download count and a
 * counts summary. The same session, range, accepted, downloaded and counts objects are handed to
 * each next step.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class LotwHistoryResultConsumer implements Consumer {
	public final QsoSyncManager sync;
	public final ImportCounts counts;
	public final SourceSegment key;
	public final List extra;
	public final SessionEntry session;
	public final DateRange range;
	public final List accepted;
	public final List downloaded;
	public LotwHistoryResultConsumer(QsoSyncManager sync, SessionEntry session, SourceSegment key, ImportCounts counts, DateRange range, List extra, List accepted, List downloaded) {
		this.sync = sync;
		this.counts = counts;
		this.key = key;
		this.extra = extra;
		this.session = session;
		this.range = range;
		this.accepted = accepted;
		this.downloaded = downloaded;
	}
	@Override public final void accept(Object value) {
		final ItemGroup result = (ItemGroup) value;
		final QsoSyncManager sync = this.sync;
		final ImportCounts counts = this.counts;
		final SourceSegment key = this.key;
		final List extra = this.extra;
		final SessionEntry session = this.session;
		final DateRange range = this.range;
		final List accepted = this.accepted;
		final List downloaded = this.downloaded;
		switch (result.code) {
			default: {
				sync.stopImport("LoTW history for " + range.start + " through " + range.end + " paused after downloading " + downloaded.size() + " QSOs: " + result.label + "; " + counts.summary() + ".");
				break;
			}
			case 1: {
				// An empty item list means no duplicate contacts could be identified, so the
				// import stops instead of splitting.
				if (result.items.isEmpty()) {
					sync.stopImport("LoTW history could not identify duplicate source contacts; " + counts.summary() + ".");
				} else {
					final List groups;
					// splitCollisions reports an unsplittable set with IllegalArgumentException;
					// the catch stops the import, and the break skips importLotwBatch.
					try {
						groups = QsoSyncManager.splitCollisions(key, result.items, extra);
					} catch (IllegalArgumentException ex) {
						sync.stopImport("LoTW history could not safely isolate duplicate contacts; " + counts.summary() + ".");
						break;
					}
					sync.importLotwBatch(session, range, accepted, downloaded, groups, counts);
				}
				break;
			}
			case 2: {
				// A segment spanning at most one key cannot be halved, so the remaining work goes
				// to a retained review task; if submit returns false, the import stops.
				if (key.span() <= 1) {
					final Object state = ((RadioStartupHelper) sync.context).state;
					final ReviewRetainedTask task = new ReviewRetainedTask(sync, downloaded, key.start, session, result.label, counts, range, accepted, extra);
					if (!((ScopedTasks) ((LogbookRepository) state).store).submit(task, "lotw-history-retain-review")) {
						sync.stopImport("LoTW history review could not be saved; progress was kept.");
					}
				} else if (key.collision || key.span() <= 1) {
					RemoteDataLoader.throwIllegalMessage("A single LoTW contact cannot be narrowed further.");
				} else {
					// Split the key range in half and queue both halves ahead of the remaining keys.
					final int middle = key.start + key.span() / 2;
					final ArrayList pending = new ArrayList();
					pending.add(new SourceSegment(key.start, middle, false));
					pending.add(new SourceSegment(middle, key.end, false));
					pending.addAll(extra);
					// The combined queue is copied and wrapped as unmodifiable, so the next batch
					// step cannot change it through that list.
					final int size = pending.size();
					final ArrayList copy = new ArrayList(size);
					for (int index = 0; index < size; index++) {
						copy.add(pending.get(index));
					}
					sync.importLotwBatch(session, range, accepted, downloaded, Collections.unmodifiableList(copy), counts);
				}
				break;
			}
		}
	}
}
