/*
 * Coordinates three jobs: a paged LoTW history import, QRZ Logbook setup and upload queueing, and
 * per-program spot feeds (POTA, SOTA, WWFF) filtered by band and mode. The three constructors fill
 * the same Object fields with different collaborators, and each method casts those fields to the
 * role it expects. The import methods need the instance from the LotwUploadManager constructor,
 * the QRZ methods need the SettingsStore constructor, and the spot methods need the no-argument
 * constructor. An import moves from importLotwRanges through tasks to importLotwBatch and
 * scheduleRetry. A counter bumped by stopImport marks which run each scheduled task and status
 * update belongs to.
 */
package unnamed;

import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class QsoSyncManager {
    /**
     * A plain monitor for spot feeds, a SettingsStore for QRZ, or a LotwUploadManager for import.
     * The spot methods synchronize on it so the raw lists and the program buffers change together.
     */
    public final Object lock;
    /**
     * The POTA raw list, the LocalBookHolder used for QRZ sync, or the RuntimeServiceHub that
     * importLotwBatch submits remote batches through.
     */
    public final Object lotwSpots;
    public final Object context;
    public final Object importActive;
    /**
     * A LinkedHashMap from ProgramId to ReportBuffer for spots, the QRZ drain scheduler, or the
     * operator stop-request flag during import.
     */
    public final Object programStates;
    /**
     * An AppSupport for spot records, a DensityHolder used as the QRZ event log, or the import run
     * counter that stopImport increments.
     */
    public final Object generation;
    /**
     * Volatile because other threads read it. It holds the selected Band for spots, the latest
     * ClubLogSyncState for QRZ, or the pending retry ResourceReleaser during import.
     */
    public volatile Object retryTask;
    /**
     * The current FtMode for spots, the per-QSO QRZ status map from refreshQrzState, or the last
     * import status message.
     */
    public volatile Object status;

    /**
     * Spot-feed role. Band 20 m and FT8 are the starting filter that collectPendingSpots compares
     * each spot against.
     */
    public QsoSyncManager() {
        lock = new Object();
        lotwSpots = new ArrayList<>();
        context = new ArrayList<>();
        importActive = new ArrayList<>();
        programStates = new LinkedHashMap<>();
        generation = new AppSupport(7);
        retryTask = Band.B20;
        status = FtMode.FT8;
    }

    /**
     * Halves a range so a report too large for one request can be fetched in two. The later half
     * comes first, then the earlier half, then the prefix ranges. Example: 2020-01-01..2020-01-10
     * gives days = 9 and middle = start + 4 = 2020-01-05, producing [2020-01-06..2020-01-10] then
     * [2020-01-01..2020-01-05].
     */
    public static List splitDateRange(DateRange input, List prefix) {
        long days = input.end.toEpochDay() - input.start.toEpochDay();
        // Both ends are inclusive, so days = 0 means a single day, which has no midpoint to split
        // at.
        if (days < 1L) {
            RemoteDataLoader.throwIllegalMessage("A single-day LoTW history range cannot be split.");
            return null;
        }

        LocalDate middle = input.start.plusDays(days / 2L);
        ArrayList ranges = new ArrayList();
        ranges.add(new DateRange(middle.plusDays(1L), input.end));
        ranges.add(new DateRange(input.start, middle));
        ranges.addAll(prefix);

        ArrayList copy = new ArrayList(ranges.size());
        int size = ranges.size();
        Object item;
        // The update clause calls CodeUtils.appendNext with the element just read, and its return
        // value becomes the next index. The filled copy is returned wrapped as unmodifiable.
        for (int i = 0; i < size; i = CodeUtils.appendNext(i, 1, item, copy, item)) {
            item = ranges.get(i);
        }

        return Collections.unmodifiableList(copy);
    }

    /**
     * Lists import windows newest first. Example for today = 2024-05-10: [2024-01-01..2024-05-10],
     * [2020-01-01..2023-12-31], [2010-01-01..2019-12-31], and so on down to
     * [1900-01-01..1909-12-31]. A date before 1900 yields no ranges.
     */
    public static List historyRanges(LocalDate today) {
        ArrayList ranges = new ArrayList();
        LocalDate earliest = LocalDate.of(1900, 1, 1);
        if (today.isBefore(earliest)) {
            return Collections.emptyList();
        }

        // The current year first, then whole decades back to 1900.
        LocalDate yearStart = LocalDate.of(today.getYear(), 1, 1);
        ranges.add(new DateRange(yearStart, today));
        LocalDate decadeStart;
        // Each pass ends the next window on the day before the previous window began. The loop
        // stops once that end falls on 1899-12-31.
        for (LocalDate rangeEnd = yearStart.minusDays(1L); !rangeEnd.isBefore(earliest); rangeEnd = decadeStart.minusDays(1L)) {
            // Integer division truncates the year to its decade. For example, 2019 / 10 * 10 =
            // 2010.
            decadeStart = LocalDate.of(rangeEnd.getYear() / 10 * 10, 1, 1);
            if (decadeStart.isBefore(earliest)) {
                decadeStart = earliest;
            }
            ranges.add(new DateRange(decadeStart, rangeEnd));
        }

        ArrayList copy = new ArrayList(ranges.size());
        int size = ranges.size();
        Object item;
        for (int i = 0; i < size; i = CodeUtils.appendNext(i, 1, item, copy, item)) {
            item = ranges.get(i);
        }

        return Collections.unmodifiableList(copy);
    }

    /**
     * Splits one non-collision segment around record offsets that share an import identity. Each
     * offset becomes a one-record collision segment, and the records between them stay normal.
     * Example: segment [10,20) with offsets [2,5] gives [10,12), collision [12,13), [13,15),
     * collision [15,16), [16,20), followed by rest. Fewer than two offsets, or a segment already
     * marked as a collision, is reported as missing positions.
     */
    public static List splitCollisions(SourceSegment segment, List collisions, List rest) {
        boolean collision = segment.collision;
        int start = segment.start;
        if (!collision && collisions != null && collisions.size() >= 2) {
            ArrayList parts = new ArrayList();
            Iterator iterator = collisions.iterator();
            int next = start;
            while (iterator.hasNext()) {
                int offset = (Integer) iterator.next();
                int position = start + offset;
                // Offsets must lie inside the span and strictly increase. Because next advances
                // past each position, a repeated or descending offset makes position < next and is
                // rejected.
                if (offset < 0 || offset >= segment.span() || position < next) {
                    RemoteDataLoader.throwIllegalMessage("LoTW source collision positions are invalid.");
                    return null;
                }
                // Emits a normal segment only for a non-empty gap, so adjacent offsets such as 2,3
                // do not produce a zero-length part.
                if (next < position) {
                    parts.add(new SourceSegment(next, position, false));
                }
                int after = position + 1;
                parts.add(new SourceSegment(position, after, true));
                next = after;
            }
            int end = segment.end;
            // Keeps the tail after the last collision. A collision on the final record leaves next
            // == end, so no tail segment is added.
            if (next < end) {
                parts.add(new SourceSegment(next, end, false));
            }
            parts.addAll(rest);

            ArrayList copy = new ArrayList(parts.size());
            int size = parts.size();
            Object item;
            for (int i = 0; i < size; i = CodeUtils.appendNext(i, 1, item, copy, item)) {
                item = parts.get(i);
            }
            return Collections.unmodifiableList(copy);
        }

        RemoteDataLoader.throwIllegalMessage("LoTW source collision positions are missing.");
        return null;
    }

    /**
     * Rebuilds the remaining work from a saved date checkpoint. An empty, unparseable, or
     * out-of-range checkpoint restarts the full history.
     */
    public static List resumeRanges(LocalDate today, String checkpoint) {
        if (checkpoint.isEmpty()) {
            return historyRanges(today);
        }

        LocalDate resumeDate;
        try {
            resumeDate = LocalDate.parse(checkpoint);
        } catch (DateTimeParseException e) {
            return historyRanges(today);
        }

        // A checkpoint of 1899-12-31 means no earlier range is left to import.
        if (resumeDate.equals(LocalDate.of(1899, 12, 31))) {
            return Collections.emptyList();
        }

        // A date from 1900-01-01 through today keeps only the history windows at or before it.
        // Example: today = 2024-05-10 and checkpoint 2015-06-30 drop the 2024 and 2020s windows,
        // clip the 2010s window to [2010-01-01..2015-06-30], and keep the older decades whole.
        if (!resumeDate.isBefore(LocalDate.of(1900, 1, 1)) && !resumeDate.isAfter(today)) {
            ArrayList ranges = new ArrayList();
            for (DateRange range : (List<DateRange>) historyRanges(today)) {
                LocalDate end = range.end;
                if (range.start.isAfter(resumeDate)) {
                    continue;
                }
                // The clipped end is the checkpoint date itself, so that day is fetched again.
                ranges.add(new DateRange(range.start, end.isAfter(resumeDate) ? resumeDate : end));
            }

            ArrayList copy = new ArrayList(ranges.size());
            int size = ranges.size();
            Object item;
            for (int i = 0; i < size; i = CodeUtils.appendNext(i, 1, item, copy, item)) {
                item = ranges.get(i);
            }
            return Collections.unmodifiableList(copy);
        }

        return historyRanges(today);
    }

    /**
     * Handles a "report still processing" response by re-running continuation after the server's
     * retry delay. From the fifth attempt on, the import stops instead. The posted EntryTask
     * receives the active flag, so this method can tell whether the task has already begun.
     */
    public void scheduleRetry(DateRange range, LotwReportException exception, int nextAttempt, Runnable continuation) {
        if (nextAttempt >= 5) {
            ((LogbookRepository) ((RadioStartupHelper) this.context).state).publish("LOTW_HISTORY|event=RATE_LIMIT_EXHAUSTED|http=503");
            this.stopImport("LoTW is still processing another report. History import paused at " + range.start + "; try again later.");
            return;
        }

        long retryDelayMillis = exception.retryAfterMillis;
        // Taken before posting, so the task carries the counter value of this run. Any stopImport
        // in between leaves a newer value behind.
        long retryGeneration = ((AtomicLong) this.generation).get();
        // The delay is shown in whole seconds through integer division. For example, 90500 ms
        // appears as 90 seconds.
        String message = RadioUtil.appendLong(
                new StringBuilder("LoTW is processing another report; retrying ").append(range.start).append(" in "),
                retryDelayMillis / 1000L, " seconds\u2026");
        this.publishStatus(message, false);
        AtomicBoolean active = new AtomicBoolean();
        ResourceReleaser scheduled;
        try {
            RadioStartupHelper helper = (RadioStartupHelper) this.context;
            EntryTask task = new EntryTask(this, active, retryGeneration, continuation, 5);
            Handler timer = (Handler) helper.timer;
            // Handler.postDelayed returns false when the message cannot be queued, and that case
            // stops the import below.
            if (timer.postDelayed(task, retryDelayMillis)) {
                // Wraps the handler and task so cancelScheduledRetry or the code below can close
                // the pending retry.
                scheduled = new ResourceReleaser(3, timer, task);
            } else {
                scheduled = null;
            }
        }
        catch (RuntimeException runtimeException) {
            // Any failure while building or posting the retry ends the whole import through
            // reportImportFailure.
            this.reportImportFailure(runtimeException);
            return;
        }
        catch (LinkageError linkageError) {
            this.reportImportFailure(linkageError);
            return;
        }

        if (scheduled == null) {
            this.stopImport("LoTW history retry could not be scheduled.");
            return;
        }

        boolean keep = false;
        // Uses the same monitor as cancelScheduledRetry, so a retry is stored only if no stop or
        // cancellation has raced ahead of it.
        synchronized(this) {
            // The retry is kept only while an import is running, no operator stop is requested,
            // and the task has not yet set its flag.
            if (((AtomicBoolean) this.importActive).get() && !((AtomicBoolean) this.programStates).get() && !active.get()) {
                keep = true;
            }
            if (keep) {
                this.retryTask = scheduled;
            }
        }

        // A retry that was not kept is closed at once. A failure while closing is logged and not
        // thrown.
        if (!keep) {
            try {
                EnumCodes.closeResource(scheduled);
            } catch (Exception | LinkageError th) {
                RadioStartupHelper helper = (RadioStartupHelper) this.context;
                ((LogbookRepository) helper.state).publish(CodeUtils.errorMessage("LOTW_HISTORY|event=RETRY_CANCEL_FAILED|error=", th));
            }
            // If the operator asked to stop while the retry was being posted, the import is ended
            // here with the operator message.
            if (((AtomicBoolean) this.importActive).get() && ((AtomicBoolean) this.programStates).get()) {
                this.stopImport("LoTW history import stopped by operator.");
            }
        }
    }

    /**
     * The order matters. The active flag is cleared first, then the counter is bumped so work
     * tagged with the old value belongs to a finished run. Only then is the pending retry
     * cancelled and the final status published.
     */
    public void stopImport(String status) {
        ((AtomicBoolean) this.importActive).set(false);
        ((AtomicLong) this.generation).incrementAndGet();
        this.cancelScheduledRetry();
        this.publishStatus(status, true);
    }

    /**
     * Stores the message for readers of status, then posts a task to the host carrying the current
     * counter and the completed flag.
     */
    public void publishStatus(String message, boolean completed) {
        this.status = message;
        long currentGeneration = ((AtomicLong) this.generation).get();
        RadioStartupHelper helper = (RadioStartupHelper) this.context;
        LotwReviewDetailsTask task = new LotwReviewDetailsTask(this, currentGeneration, completed, message);
        ((LogbookRepository) helper.state).runOnHost(task);
    }

    /**
     * Validates a QRZ key remotely and saves it while holding the configuration lease. If anything
     * fails, the sync holder is notified and the previous credentials are restored before the
     * original exception is rethrown. Syncing is scheduled only after the lease closes.
     */
    public DecoderCore enableQrz(String key, boolean backfill, boolean uploadNew, long timestamp) throws UnsupportedEncodingException, GeneralSecurityException, ImportException, ConfigChangedException {
        LocalBookHolder sync = (LocalBookHolder) this.lotwSpots;
        DensityHolder feedback = (DensityHolder) this.generation;
        SettingsStore settings = (SettingsStore) this.lock;
        DecoderCore book;
        try (QrzConfigLease lease = QrzConfigGuard.acquire()) {
            // The lease's generation is compared with QrzConfigGuard.generation after the network
            // call and again after saving. If another configuration change happened meanwhile, the
            // counter has moved and the enable is aborted.
            long leaseGeneration = lease.generation;
            QrzCredentials previous = settings.loadQrzLogbookKey();
            try {
                book = ((RuntimeServiceHub) this.context).fetchQrzLogbookStatus(key);
                AtomicLong configGeneration = QrzConfigGuard.generation;
                if (leaseGeneration != configGeneration.get()) {
                    throw new ConfigChangedException("QRZ configuration changed while key validation was in progress.");
                }
                settings.saveValidatedQrzLogbook(key, book, backfill, uploadNew, timestamp);
                if (leaseGeneration != configGeneration.get()) {
                    throw new ConfigChangedException("QRZ configuration changed while key validation was in progress.");
                }
                sync.saveLogbook(book, backfill, uploadNew, timestamp);
            } catch (Exception | LinkageError e) {
                try {
                    sync.notifyChanged();
                } catch (RuntimeException | LinkageError suppressed) {
                    e.addSuppressed(suppressed);
                }
                try {
                    restoreQrzCredentials(previous);
                } catch (GeneralSecurityException | RuntimeException | LinkageError suppressed) {
                    e.addSuppressed(suppressed);
                    // If restoring the credentials fails, the sync holder is notified a second
                    // time, because the stored settings may now differ from before.
                    try {
                        sync.notifyChanged();
                    } catch (RuntimeException | LinkageError again) {
                        e.addSuppressed(again);
                    }
                }
                throw e;
            }
            // A pending marker that cannot be cleared is only logged, and the enable still counts
            // as successful.
            if (!settings.clearPendingQrzConfig()) {
                feedback.log("QRZ_LOGBOOK|event=CONFIGURATION_FINALIZE_PENDING");
            }
        }

        this.scheduleQrzSync("enable");
        this.refreshQrzState();
        feedback.log("QRZ_LOGBOOK|event=ENABLED|book=" + (String) book.first + "|owner=" + (String) book.second + "|backfill=" + backfill);
        return book;
    }

    /**
     * Saves the QRZ history cursor for the book named in runtime.target. A cursor of zero or less,
     * or an update that does not touch exactly one row, throws IllegalStateException.
     */
    public void saveQrzProgress(RuntimeServiceHub runtime, long cursor) {
        LocalBookHolder sync = (LocalBookHolder) this.lotwSpots;
        ObjectPair book = (ObjectPair) runtime.target;
        String bookId = (String) book.first;
        String owner = (String) book.second;
        synchronized(sync) {
            if (cursor <= 0L || ((Integer) DatabaseExecutor.runQuery(sync.store.database, false, true, new ProgressUpdateTask(cursor, bookId, owner))).intValue() != 1) {
                throw new IllegalStateException("QRZ history progress could not be saved.");
            }
        }

        this.refreshQrzState();
    }

    /**
     * Takes and clears the pending retry under this monitor, so each releaser is closed by one
     * caller only. Returns true when a retry was pending.
     */
    public boolean cancelScheduledRetry() {
        ResourceReleaser releaser;
        synchronized(this) {
            releaser = (ResourceReleaser) this.retryTask;
            this.retryTask = null;
        }

        if (releaser != null) {
            try {
                EnumCodes.closeResource(releaser);
            } catch (Exception | LinkageError th) {
                RadioStartupHelper helper = (RadioStartupHelper) this.context;
                ((LogbookRepository) helper.state).publish(CodeUtils.errorMessage("LOTW_HISTORY|event=RETRY_CANCEL_FAILED|error=", th));
            }
        }

        return releaser != null;
    }

    /**
     * Blank or whitespace-only input falls back to the saved key. If both are empty, a
     * GeneralSecurityException tells the user what to do, and no network call is made.
     */
    public DecoderCore resolveQrzKey(String key) throws UnsupportedEncodingException, GeneralSecurityException, ImportException {
        String candidate;
        if (key == null) {
            candidate = "";
        } else {
            candidate = key.trim();
        }

        if (candidate.isEmpty()) {
            candidate = ((SettingsStore) this.lock).loadQrzLogbookKey().key;
        }

        if (candidate.isEmpty()) {
            throw new GeneralSecurityException("Save a QRZ Logbook API key or enter one to check the connection.");
        }

        return ((RuntimeServiceHub) this.context).fetchQrzLogbookStatus(candidate);
    }

    /**
     * Kind 2 is the QRT marker set by the publish methods. Every spot sharing a key with a kind-2
     * entry is dropped, the kind-2 entry included. The rest must be active at nowMillis, have a
     * mode equal to the current mode label, and a frequency within the band bounds, both ends
     * inclusive.
     */
    public List collectPendingSpots(ProgramId programId, long nowMillis) {
        if (programId == null) {
            return Collections.emptyList();
        }

        ArrayList spots = new ArrayList();
        synchronized(this.lock) {
            NwsAlertSet alerts = this.getProgramState(programId).snapshot();
            // The first pass collects every QRT key before filtering. This lets an earlier spot of
            // the same key be dropped even when the QRT entry comes later in the list.
            HashSet alertKeys = new HashSet();
            for (Spot spot : (List<Spot>) alerts.geometries) {
                if (spot.kind == 2) {
                    alertKeys.add(spot.getKey());
                }
            }

            for (Spot spot : (List<Spot>) alerts.geometries) {
                if (alertKeys.contains(spot.getKey())) {
                    continue;
                }

                if (!spot.isActive(nowMillis)) {
                    continue;
                }

                // The band and mode are read afresh for each spot. A concurrent change to either
                // volatile field can therefore apply partway through one call.
                Band band = (Band) this.retryTask;
                FtMode activatorMode = (FtMode) this.status;
                // While either selection is unset, every spot is skipped, so the result is empty.
                if (band == null || activatorMode == null) {
                    continue;
                }

                if (!spot.mode.equals(activatorMode.label)) {
                    continue;
                }

                long frequency = spot.frequencyHz;
                if (frequency >= band.lowerBound && frequency <= band.upperBound) {
                    spots.add(spot);
                }
            }
        }

        ArrayList copy = new ArrayList(spots.size());
        int size = spots.size();
        Object item;
        for (int i = 0; i < size; i = CodeUtils.appendNext(i, 1, item, copy, item)) {
            item = spots.get(i);
        }

        return Collections.unmodifiableList(copy);
    }

    /**
     * Turns QRZ uploads off and, if asked, deletes the saved key. A failed work cancellation is
     * logged and does not stop the rest. A failure before notifyChanged succeeds leaves disabled
     * false, so no success event is logged.
     */
    public void disableQrz(boolean removeCredentialsRequested) {
        DensityHolder feedback = (DensityHolder) this.generation;
        RuntimeServiceHub runtime = feedback.serviceHub;
        // Starts as true when removal was not requested, so the "key retained" warning can only
        // appear when a requested removal failed.
        boolean keyRemoved = !removeCredentialsRequested;
        boolean disabled = false;
        try {
            try (QrzConfigLease lease = QrzConfigGuard.acquire()) {
                ((LocalBookHolder) this.lotwSpots).notifyChanged();
                disabled = true;
                try {
                    ((DrainWorkScheduler) this.programStates).workManager.cancelUnique("qrz-logbook-drain-v1");
                } catch (RuntimeException | LinkageError throwable) {
                    feedback.log("QRZ_LOGBOOK|event=CANCEL_FAILED|error=".concat(throwable.getClass().getSimpleName()));
                }
                if (removeCredentialsRequested) {
                    keyRemoved = ((SettingsStore) this.lock).clearQrzLogbookKey();
                }
            }
        } catch (RuntimeException | LinkageError throwable) {
            // Any failure inside the lease also tells the user that the disable did not complete
            // safely.
            feedback.log("QRZ_LOGBOOK|event=DISABLE_FAILED|error=".concat(throwable.getClass().getSimpleName()));
            ((ActivityBinding) ((ActivationSession2) runtime.target).host).showMessage("QRZ Logbook could not be disabled safely. Try again.");
        }

        // Status is refreshed whether or not the disable succeeded, so the shown counts follow
        // whatever state was stored.
        try {
            this.refreshQrzState();
        } catch (RuntimeException | LinkageError throwable) {
            feedback.log("QRZ_LOGBOOK|event=STATUS_REFRESH_FAILED|error=".concat(throwable.getClass().getSimpleName()));
        }

        if (disabled) {
            if (removeCredentialsRequested && !keyRemoved) {
                ((ActivityBinding) ((ActivationSession2) runtime.target).host)
                        .showMessage("QRZ uploads are disabled, but the saved key could not be removed. Select Forget saved key again.");
                feedback.log("QRZ_LOGBOOK|event=FORGET_KEY_RETAINED");
            } else {
                feedback.log("QRZ_LOGBOOK|event=".concat(removeCredentialsRequested ? "FORGOTTEN" : "DISABLED"));
            }
        }
    }

    /**
     * Logs the failure, then stops the import with the exception message. If the message is null,
     * the exception's simple class name is used instead.
     */
    public void reportImportFailure(Throwable throwable) {
        RadioStartupHelper helper = (RadioStartupHelper) this.context;
        String logLine = CodeUtils.errorMessage("LOTW_HISTORY|event=IMPORT_FAILED|error=", throwable);
        ((LogbookRepository) helper.state).publish(logLine);
        this.stopImport("LoTW web history import stopped: "
                + (throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage()));
    }

    /**
     * The spots of one program's feed that are on the air at nowMs, in feed order. Callers that
     * walk every feed hold this.lock around the loop so the feeds are read as one set.
     */
    public List activeFor(ProgramId programId, long nowMs) {
        ArrayList active = new ArrayList();
        ReportBuffer state = this.getProgramState(programId);
        List entries;
        // Only the list reference is read under the buffer's monitor. The filtering happens after
        // the lock is released.
        synchronized (state) {
            entries = state.entries;
        }
        for (Object entry : entries) {
            Spot spot = (Spot) entry;
            if (spot.isActive(nowMs)) {
                active.add(spot);
            }
        }
        return active;
    }

    /**
     * Creates a buffer for an unseen program on first access: state 1, no entries, empty message.
     * The method is not synchronized itself; updateProgramStatus and the set*Spots methods call it
     * while holding this.lock.
     */
    public ReportBuffer getProgramState(ProgramId programId) {
        LinkedHashMap states = (LinkedHashMap) this.programStates;
        ReportBuffer state = (ReportBuffer) states.get(programId);
        if (state != null) {
            return state;
        }
        ReportBuffer created = new ReportBuffer();
        created.state = 1;
        created.entries = Collections.emptyList();
        created.message = "";
        // A null id is rejected before it is stored, so the map never gets a null key.
        if (programId == null) {
            RemoteDataLoader.throwIllegalMessage("Spot program is required");
            throw null;
        }
        states.put(programId, created);
        return created;
    }

    /**
     * Reads the saved QRZ history cursor. It first checks that the book still exists and that its
     * callsign still equals the owner recorded when the import began.
     */
    public long getQrzHistoryCursor(RuntimeServiceHub runtime) {
        LocalBookHolder sync = (LocalBookHolder) this.lotwSpots;
        ObjectPair book = (ObjectPair) runtime.target;
        String bookId = (String) book.first;
        String owner = (String) book.second;
        long cursor;
        synchronized (sync) {
            LocalBook local = sync.store.findSessionById(bookId);
            if (local == null || !local.callsign.equals(owner)) {
                throw new IllegalStateException("QRZ history book changed during import.");
            }
            cursor = local.cursor;
        }
        return cursor;
    }

    /**
     * Works through the segments of one downloaded report, one segment per call. The callbacks and
     * tasks receive rest so they can continue with the remaining segments. Every path that cannot
     * queue its next step stops the import.
     */
    public void importLotwBatch(SessionEntry credentials, DateRange window, List queue, List submitted, List pending, ImportCounts counts) {
        RadioStartupHelper helper = (RadioStartupHelper) this.context;
        // The operator stop request is checked before each segment, so a stop takes effect between
        // batches.
        if (((AtomicBoolean) this.programStates).get()) {
            this.stopImport("LoTW history import stopped by operator: " + counts.summary() + ".");
            return;
        }

        // When no segments remain, a checkpoint task records progress for this date window before
        // the next range starts.
        if (pending.isEmpty()) {
            CheckTask checkpoint = new CheckTask(this, credentials, window, queue, counts, 6);
            if (!((ScopedTasks) ((LogbookRepository) helper.state).store).submit(checkpoint, "lotw-history-checkpoint")) {
                this.stopImport("LoTW history import paused before saving its date checkpoint.");
            }
            return;
        }

        SourceSegment segment = (SourceSegment) pending.get(0);
        // subList is a view backed by pending, so pending must not change while rest is in use.
        List rest = pending.subList(1, pending.size());
        if (!segment.collision) {
            ArrayList trimmed = new ArrayList(segment.span());
            // Copies the field maps of records start through end − 1. For example, segment [3,6)
            // sends records 3, 4 and 5.
            for (int index = segment.start; index < segment.end; index++) {
                trimmed.add(((CaseInsensitiveFields) submitted.get(index)).fields);
            }

            RuntimeServiceHub runtime = (RuntimeServiceHub) this.lotwSpots;
            String batchId = UUID.randomUUID().toString();
            HistoryImportTask2 inbound = new HistoryImportTask2(this, credentials, segment, counts, window, submitted, queue, rest);
            LotwHistoryResultConsumer error = new LotwHistoryResultConsumer(this, credentials, segment, counts, window, rest, queue, submitted);
            runtime.submitRemoteBatch(trimmed, "", batchId, new BatchFunction(runtime, 1), inbound, error);
            return;
        }

        // A collision segment is one record whose import identity is shared with another. It goes
        // to a retained-review task instead of being imported.
        int start = segment.start;
        ReviewRetainedTask dialog = new ReviewRetainedTask(this, submitted, start, credentials, "LoTW report contains multiple contacts with the same import identity.", counts, window, queue, rest);
        if (!((ScopedTasks) ((LogbookRepository) helper.state).store).submit(dialog, "lotw-history-retain-review")) {
            this.stopImport("LoTW history review could not be saved; progress was kept.");
        }
    }

    /**
     * Drives the import one date range at a time. Each range runs as a LotwHistoryImport task that
     * receives both rest and the full remaining list. The attempt count travels with it for
     * scheduleRetry.
     */
    public void importLotwRanges(SessionEntry credentials, List remaining, ImportCounts counts, int attempt) {
        LotwUploadManager manager = (LotwUploadManager) this.lock;
        if (((AtomicBoolean) this.programStates).get()) {
            this.stopImport("LoTW history import stopped by operator: " + counts.summary() + ".");
            return;
        }

        // With no ranges left, the count of saved QSOs awaiting review is read before the final
        // message is built. A failed read ends the import as a failure.
        if (remaining.isEmpty()) {
            int reviewCount;
            try {
                OperatorDao dao = manager.qsoDao;
                // Reviews are kept per station callsign and account fingerprint, as the progress rows are.
                String callsign = (String) credentials.key;
                String fingerprint = LotwHistoryProgress.keyFor((String) credentials.client, callsign);
                reviewCount = (Integer) DatabaseExecutor.runQuery(dao.database, true, false, new SyncStatementTask(10, callsign, fingerprint));
                manager.refreshReportStatus(credentials);
            }
            catch (RuntimeException | LinkageError failure) {
                this.reportImportFailure(failure);
                return;
            }

            ((AtomicBoolean) this.importActive).set(false);
            ((AtomicLong) this.generation).incrementAndGet();
            this.cancelScheduledRetry();
            // Zero downloaded QSOs gets its own advice text. Otherwise the message shows the
            // counts summary, and a note is appended only when reviewCount is non-zero.
            String summary = counts.downloaded == 0 ? "LoTW returned 0 QSOs during this run. No local log entries were changed. Check that this web account has uploaded QSOs, then run the import again." : "LoTW web history import complete: " + counts.summary() + ".";
            this.publishStatus(summary.concat(reviewCount == 0 ? "" : CodeUtils.toStringInt(reviewCount, " ", " saved LoTW QSO(s) need review.")), true);
            return;
        }

        DateRange range = (DateRange) remaining.get(0);
        List rest = remaining.subList(1, remaining.size());
        this.publishStatus("Downloading LoTW account QSOs dated " + range.start + " through " + range.end + "; " + counts.summary() + "\u2026", false);
        RadioStartupHelper helper = (RadioStartupHelper) this.context;
        LotwHistoryImport task = new LotwHistoryImport(this, credentials, range, counts, rest, attempt, remaining);
        if (!((ScopedTasks) ((LogbookRepository) helper.state).store).submit(task, "lotw-history-report")) {
            this.stopImport("LoTW history import could not continue while BelleTo is stopping.");
        }
    }

    /**
     * Until refreshQrzState first runs, status is still null, which gives "Checking status". A QSO
     * with no record reads as a missing record when the ClubLogSyncState's ready flag is set, and
     * as uploads off otherwise.
     */
    public String qrzStatusText(String queueKey) {
        Map map = (Map) this.status;
        if (map == null) {
            return "Checking status";
        }

        String text = (String) map.get(queueKey);
        if (text != null) {
            return text;
        }

        if (((ClubLogSyncState) this.retryTask).ready) {
            return "QRZ queue record missing";
        }

        return "QRZ uploads off";
    }

    /**
     * Re-queues one saved QSO for QRZ upload. Result codes: 1 means queued; 2 means no active
     * book; 3 means the QSO is missing, deleted, or not NORMAL; 4 means the callsign differs from
     * the book; 5 means there is no sync record or the record's state is not 1. Status is
     * refreshed for every outcome, but a sync is scheduled only when the QSO was queued.
     */
    public String queueQrzUpload(long timestamp, String qsoKey) {
        int result;
        LocalBookHolder sync = (LocalBookHolder) this.lotwSpots;
        synchronized(sync) {
            LocalBook book = sync.store.findActiveSession();
            if (book == null) {
                result = 2;
            } else {
                StoredQso qso = sync.store.findEntityByKey(qsoKey);
                if (qso == null) {
                    result = 3;
                } else if (qso.deletedFlag) {
                    result = 3;
                } else if (!"NORMAL".equals(qso.dxcc)) {
                    result = 3;
                } else if (!LocalBookHolder.callsignMatches(qso, book)) {
                    result = 4;
                } else {
                    QrzSyncRecord record = sync.store.findOperatorEntry(qsoKey, book.id);
                    if (record == null) {
                        result = 5;
                    } else if (EnumCodes.parseLogbookState(record.status) != 1) {
                        result = 5;
                    } else {
                        // The new record is written with state 2 and empty text fields,
                        // timestamped with the caller's value.
                        sync.store.insertOperatorEntry(sync.createRecord(qso, book, 2, "", "", timestamp));
                        result = 1;
                    }
                }
            }
        }

        this.refreshQrzState();
        if (result == 1) {
            this.scheduleQrzSync("existing-qso");
        }

        switch(CodeUtils.zeroBasedIndex(result)) {
            case 1: {
                return "Complete QRZ Logbook setup first.";
            }
            case 2: {
                return "Choose a saved, local normal QSO.";
            }
            case 3: {
                return "This QSO's station callsign differs from the QRZ Logbook.";
            }
            case 4: {
                return "QRZ already has a receipt for this QSO.";
            }
            case 0: {
                return "QRZ upload queued for this QSO.";
            }
        }

        Log3.logError("Unknown QRZ queue result.");
        return null;
    }

    /**
     * Queues a QSO found in QRZ history for local storage. The row must match the extra fields,
     * the log id must be all digits, and the expected book must still exist with the row's station
     * callsign. Every other case throws IllegalArgumentException while still inside the sync
     * monitor.
     */
    public void queueQrzHistory(QsoRecord2 row, SettingsMap extra, String identity, String expectedSessionId, long timestamp) {
        LocalBookHolder sync = (LocalBookHolder) this.lotwSpots;
        synchronized(sync) {
            if (row != null) {
                BigInteger limit = QrzAdifUtil.VALID_DXCC_CODES;
                if (QrzAdifUtil.matchesQso(extra, row, row.startMillis) && QrzAdifUtil.isDigits(extra.getLogId())) {
                    LocalBook book = sync.store.findSessionById(expectedSessionId);
                    if (book == null || !book.callsign.equals(row.stationCallsign)) {
                        throw new IllegalArgumentException("QRZ history belongs to another logbook.");
                    }

                    Scheduler scheduler = sync.database;
                    DispatchingRunnable task = new DispatchingRunnable(sync, row, expectedSessionId, extra, timestamp, identity, book);
                    scheduler.enqueue(new WorkTask(7, task));
                    return;
                }
            }

            throw new IllegalArgumentException("QRZ history QSO identity is invalid.");
        }
    }

    /**
     * Runs startup recovery of the QRZ configuration and then the legacy binding check, both under
     * one lease. Any result other than 1 is logged. The returned value is the binding result,
     * where 4 means uploads were disabled.
     */
    public int validateLogbookBinding() {
        int bindingResult;
        try (QrzConfigLease lease = QrzConfigGuard.acquire()) {
            int recovery = ((SettingsStore) this.lock).recoverQrzConfiguration((LocalBookHolder) this.lotwSpots);
            if (recovery != 1) {
                DensityHolder feedback = (DensityHolder) this.generation;
                String outcome;
                if (recovery == 1) {
                    outcome = "NONE";
                } else if (recovery == 2) {
                    outcome = "APPLIED";
                } else if (recovery == 3) {
                    outcome = "DISABLED";
                } else {
                    throw null;
                }
                feedback.log("QRZ_LOGBOOK|event=CONFIGURATION_RECOVERY|result=".concat(outcome));
            }

            bindingResult = new RadioStartupHelper((SettingsStore) this.lock, (LocalBookHolder) this.lotwSpots, (RuntimeServiceHub) this.context).validateLogbookBinding();
            if (bindingResult != 1) {
                DensityHolder feedback = (DensityHolder) this.generation;
                String outcome;
                if (bindingResult == 1) {
                    outcome = "NONE";
                } else if (bindingResult == 2) {
                    outcome = "MIGRATED";
                } else if (bindingResult == 3) {
                    outcome = "RETRY";
                } else if (bindingResult == 4) {
                    outcome = "DISABLED";
                } else {
                    throw null;
                }
                feedback.log("QRZ_LOGBOOK|event=LEGACY_BINDING|result=".concat(outcome));
            }
        }

        // The legacy failure flag is read and removed in one step, so its message is shown once.
        // Preference errors are ignored, and the flag then counts as absent.
        SettingsStore settings = (SettingsStore) this.lock;
        boolean suppressedFailureFlag = false;
        synchronized (settings) {
            try {
                if (settings.prefs.getBoolean("qrz_logbook_legacy_binding_failure_v1", false)) {
                    settings.prefs.edit().remove("qrz_logbook_legacy_binding_failure_v1").apply();
                    suppressedFailureFlag = true;
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }

        if (bindingResult == 4 || suppressedFailureFlag) {
            ((ActivityBinding) ((ActivationSession2) ((DensityHolder) this.generation).serviceHub.target).host)
                    .showMessage("QRZ Logbook uploads were disabled because the saved key could not be safely matched to the active logbook. Validate the key again.");
        }
        return bindingResult;
    }

    /**
     * Rebuilds the QRZ view in three steps: choose a book, decide whether a key and owner are
     * saved, then count sync records by state and map each QSO key to its status text. The active
     * logbook is preferred; otherwise the last row of the book query is used.
     */
    public void refreshQrzState() {
        LocalBook book = ((LocalBookHolder) this.lotwSpots).getActiveLogbook();
        if (book == null) {
            LocalBookHolder sync = (LocalBookHolder) this.lotwSpots;
            List books;
            synchronized(sync) {
                List rows = (List) DatabaseExecutor.runQuery(sync.store.database, true, false, new ReadOperatorQueries(18));
                books = Collections.unmodifiableList(new ArrayList(rows));
            }
            if (!books.isEmpty()) {
                book = (LocalBook) books.get(books.size() - 1);
            }
        }

        SettingsStore settings = (SettingsStore) this.lock;
        boolean configured;
        synchronized(settings) {
            try {
                QrzCredentials credentials = settings.loadQrzLogbookKey();
                // Both the key and the owner must be non-empty. Any failure while loading counts
                // as not configured.
                configured = !credentials.key.isEmpty() && !credentials.owner.isEmpty();
            }
            catch (Exception e) {
                configured = false;
            }
        }

        LocalBookHolder sync = (LocalBookHolder) this.lotwSpots;
        String bookId = book == null ? null : book.id;
        QrzCounts counts;
        synchronized(sync) {
            int firstState = 0;
            int secondState = 0;
            int thirdState = 0;
            int fourthState = 0;
            int fifthState = 0;
            if (bookId != null) {
                for (QrzSyncRecord record : (List<QrzSyncRecord>) DatabaseExecutor.runQuery(sync.store.database, true, false, new SyncQueryTask(16, bookId))) {
                    // Records are tallied into five buckets by parsed state. A state that falls
                    // outside them is not counted.
                    switch (CodeUtils.zeroBasedIndex(EnumCodes.parseLogbookState(record.status))) {
                        case 0:
                            firstState++;
                            break;
                        case 1:
                            secondState++;
                            break;
                        case 2:
                            thirdState++;
                            break;
                        case 3:
                            fourthState++;
                            break;
                        case 4:
                            fifthState++;
                            break;
                        default:
                            break;
                    }
                }
            }
            counts = new QrzCounts(firstState, secondState, thirdState, fourthState, fifthState);
        }

        // The counts are published before the per-QSO map, so a reader may briefly see new counts
        // alongside the old status map.
        this.retryTask = new ClubLogSyncState(configured, book, counts);
        Map records;
        if (book == null) {
            records = Collections.emptyMap();
        } else {
            LocalBookHolder recordSync = (LocalBookHolder) this.lotwSpots;
            String currentId = book.id;
            synchronized (recordSync) {
                LinkedHashMap byKey = new LinkedHashMap();
                // The book is looked up again by id, so a book removed since it was chosen yields
                // an empty map.
                LocalBook current = recordSync.store.findSessionById(currentId);
                if (current == null) {
                    records = Collections.emptyMap();
                } else {
                    OperatorDao store = recordSync.store;
                    for (QrzSyncRecord record : (List<QrzSyncRecord>) DatabaseExecutor.runQuery(store.database, true, false, new SyncQueryTask(16, current.id))) {
                        byKey.put(record.qsoKey, LocalBookHolder.describeStatus(record));
                    }
                    records = Collections.unmodifiableMap(byKey);
                }
            }
        }
        this.status = records;
    }

    /**
     * Converts POTA spots into feed entries and replaces the POTA buffer. A null list publishes an
     * empty feed. Null elements are skipped, but a null reference throws and aborts the whole
     * publish.
     */
    public void publishPotaSpots(long fetchedAt, List spots) {
        ArrayList entries = new ArrayList();

        if (spots != null) {
            for (SpotInfo2 spot : (List<SpotInfo2>) spots) {
                if (spot == null) {
                    continue;
                }

                // Expiry is lastSeen + ttl when both are positive, lastSeen + 30 minutes when only
                // lastSeen is, and 0 otherwise. Example: lastSeen 1,000,000 ms with ttl 600 s
                // gives 1,600,000 ms.
                long expiry = 0;
                if (spot.ttlSeconds > 0 && spot.lastSeenMillis > 0) {
                    expiry = spot.lastSeenMillis + spot.ttlSeconds * 1000L;
                } else if (spot.lastSeenMillis > 0) {
                    expiry = spot.lastSeenMillis + 30 * 60_000L;
                }

                String.valueOf(spot.timestampMillis);
                ArrayList references = new ArrayList(1);
                references.add(Objects.requireNonNull(spot.reference));
                long frequencyHz = spot.getFrequencyHz();
                String mode = spot.mode;
                String source = spot.source.isEmpty() ? "POTA Spots" : spot.source;
                long lastSeen = spot.lastSeenMillis;
                // Kind 2 marks a QRT announcement, which collectPendingSpots uses to drop every
                // spot with the same key.
                int kind = spot.isQrtAnnounced() ? 2 : 1;
                spot.getSpotterDetails();

                entries.add(new Spot(
                        ProgramId.POTA,
                        spot.activator,
                        spot.spotter,
                        Collections.unmodifiableList(references),
                        frequencyHz,
                        mode,
                        source,
                        lastSeen,
                        fetchedAt,
                        expiry,
                        kind
                ));
            }
        }

        getProgramState(ProgramId.POTA).setEntries(entries, fetchedAt);
    }

    /**
     * Converts SOTA spots into feed entries and replaces the SOTA buffer. Expiry is always the
     * spot time plus 30 minutes, or 0 when the time is not positive. The mode falls back to the
     * band text when no mode is detected.
     */
    public void publishSotaSpots(long fetchedAt, List spottedSummits) {
        ArrayList alertSpots = new ArrayList();

        if (spottedSummits != null) {
            for (SpotRecord2 spottedSummit : (List<SpotRecord2>) spottedSummits) {
                if (spottedSummit == null) {
                    continue;
                }

                long expiry = 0;
                if (spottedSummit.timeMillis > 0) {
                    expiry = spottedSummit.timeMillis + 30 * 60_000L;
                }

                String.valueOf(spottedSummit.timestamp);
                ArrayList references = new ArrayList(1);
                references.add(Objects.requireNonNull(spottedSummit.fullGrid()));
                long frequencyHz = spottedSummit.frequencyHz();
                FtMode inferredMode = spottedSummit.detectMode();
                String displayMode = inferredMode == null ? spottedSummit.band : inferredMode.label;
                long timeMillis = spottedSummit.timeMillis;
                // A QRT token in the mode text marks the spot as kind 2, the same marker the POTA
                // path uses.
                int kind = SpotRecord2.containsToken(spottedSummit.mode, "QRT") ? 2 : 1;
                spottedSummit.spotterText();

                alertSpots.add(new Spot(
                        ProgramId.SOTA,
                        spottedSummit.call,
                        spottedSummit.spotter,
                        Collections.unmodifiableList(references),
                        frequencyHz,
                        displayMode,
                        "SOTAwatch",
                        timeMillis,
                        fetchedAt,
                        expiry,
                        kind
                ));
            }
        }

        getProgramState(ProgramId.SOTA).setEntries(alertSpots, fetchedAt);
    }

    /**
     * Under this.lock, records the POTA activity, replaces the raw POTA list, and republishes the
     * feed in one step. Readers holding the same lock therefore see the list and the feed agree.
     */
    public void setPotaSpots(long activityEpochMillis, List recentContacts) {
        synchronized (this.lock) {
            ((AppSupport) this.generation).updateQsoRecords(activityEpochMillis, recentContacts);
            ((ArrayList) this.lotwSpots).clear();
            if (recentContacts != null) {
                ((ArrayList) this.lotwSpots).addAll(recentContacts);
            }

            this.publishPotaSpots(activityEpochMillis, recentContacts);
        }
    }

    /**
     * The SOTA counterpart of setPotaSpots. It uses the context list and the SOTA buffer, under
     * the same lock.
     */
    public void setSotaSpots(long activityEpochMillis, List activatedSummits) {
        synchronized (this.lock) {
            ((AppSupport) this.generation).updateQsoForms(activityEpochMillis, activatedSummits);
            ((ArrayList) this.context).clear();
            if (activatedSummits != null) {
                ((ArrayList) this.context).addAll(activatedSummits);
            }

            this.publishSotaSpots(activityEpochMillis, activatedSummits);
        }
    }

    /**
     * Replaces the raw WWFF list and builds a feed entry for each non-null message. Unlike POTA
     * and SOTA, no AppSupport update is made.
     */
    public void setWwffSpots(long activityEpochMillis, List receivedMessages) {
        synchronized (this.lock) {
            ((ArrayList) this.importActive).clear();
            if (receivedMessages != null) {
                ((ArrayList) this.importActive).addAll(receivedMessages);
            }

            ArrayList alertSpots = new ArrayList();
            if (receivedMessages != null) {
                for (SpotInfo receivedMessage : (List<SpotInfo>) receivedMessages) {
                    if (receivedMessage == null) {
                        continue;
                    }

                    alertSpots.add(Spot.fromSpot(receivedMessage, activityEpochMillis));
                }
            }

            this.getProgramState(ProgramId.of("WWFF")).setEntries(alertSpots, activityEpochMillis);
        }
    }

    /**
     * An empty previous key means none was saved, so the key is cleared instead. A failed clear
     * throws so enableQrz can attach it as suppressed. A non-empty key is saved again with only
     * the key and owner.
     */
    public void restoreQrzCredentials(QrzCredentials credentials) throws GeneralSecurityException {
        SettingsStore settings = (SettingsStore) this.lock;
        String key = credentials.key;
        if (key.isEmpty()) {
            if (!settings.clearQrzLogbookKey()) {
                throw new GeneralSecurityException("Prior QRZ credentials could not be restored.");
            }
            return;
        }

        String owner = credentials.owner;
        synchronized (settings) {
            settings.saveQrzLogbookCredentials(key, owner, null, false, false, 0L);
        }
    }

    /**
     * The status is 1 when the buffer has no entries and 3 otherwise. A null message is stored as
     * "" and others are trimmed. A null program id is ignored.
     */
    public void updateProgramStatus(ProgramId programId, String message, long updatedAt) {
        if (programId == null) {
            return;
        }

        synchronized (this.lock) {
            ReportBuffer state = this.getProgramState(programId);
            synchronized (state) {
                state.state = state.entries.isEmpty() ? 1 : 3;
                Math.max(0L, updatedAt);
                state.message = message == null ? "" : message.trim();
            }
        }
    }

    /**
     * The background drain is always enqueued. When the network is up, an immediate task also
     * runs, named after the reason, for example "qrz-logbook-enable".
     */
    public void scheduleQrzSync(String reason) {
        ((DrainWorkScheduler) this.programStates).enqueueDrain();
        RuntimeServiceHub hub = ((DensityHolder) this.generation).serviceHub;
        ActivationSession2 session = (ActivationSession2) hub.target;
        if (!((ActivityBinding) session.settings).isNetworkAvailable()) {
            return;
        }

        String taskName = "qrz-logbook-".concat(reason);
        TaskRunnable5 task = new TaskRunnable5(16, this);
        ((ScopedTasks) hub.collaborator).submit(task, taskName);
    }

    /**
     * QRZ role. The initial ClubLogSyncState is unconfigured with zero counts, so readers have a
     * value before refreshQrzState runs.
     */
    public QsoSyncManager(SettingsStore settings, LocalBookHolder sync, RuntimeServiceHub runtime, DrainWorkScheduler drainScheduler, DensityHolder feedback) {
        retryTask = new ClubLogSyncState(false, null, new QrzCounts(0, 0, 0, 0, 0));
        this.lock = settings;
        this.lotwSpots = sync;
        this.context = runtime;
        this.programStates = drainScheduler;
        this.generation = feedback;
        importActive = new QrzConfigGuard(sync, runtime, settings, new FeedbackAction(7, feedback), new FeedbackHandler(14, feedback));
    }

    /**
     * LoTW import role. The flags start false and the counter starts at 0. Status starts empty
     * rather than null.
     */
    public QsoSyncManager(LotwUploadManager manager, RuntimeServiceHub runtime, RadioStartupHelper helper) {
        importActive = new AtomicBoolean();
        programStates = new AtomicBoolean();
        generation = new AtomicLong();
        status = "";
        this.lock = manager;
        this.lotwSpots = runtime;
        this.context = helper;
    }
}
