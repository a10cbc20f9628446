package unnamed;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Coordinates TX state: a busy status, at most one reservation, the sender schedule and the slot
 * claim.
 */
public final class TxCoordinator {
    public final ReferenceSlot slot;
    public final CachedValue reservations;
    public final SessionCursor schedule;
    public final StatusSnapshot2 status;
    public final AutoCqController2 worker;
    public final TxSlotTracer limiter;
    public final RetryScheduler stats;
    public final long ownerId;
    public volatile boolean pending;
    public volatile boolean closed;
    // Set while a QSO transmission waits to key the radio; cleared when its TX is released.
    public volatile boolean holdingForPtt;
    // Set once the radio is keyed under a reservation; a released reservation then leaves the
    // return to RX to the end of the transmission.
    public volatile boolean transmitting;
    // Set when a CQ transmission was cancelled; the CQ TX cleanup clears it once it has run.
    public volatile boolean cancelled;
    public IdleWatcher watchdog;
    // The TX meter trace of the transmission keyed now; the playback that starts a meter sets it.
    public final TxMeterTrace ptt = new TxMeterTrace();
    public long sequence;
    public volatile long lastTick;

    public TxCoordinator() {
        this.slot = new ReferenceSlot();
        this.reservations = new CachedValue();
        this.schedule = new SessionCursor();
        this.status = new StatusSnapshot2();
        this.worker = new AutoCqController2();
        this.limiter = new TxSlotTracer(1);
        this.stats = new RetryScheduler();
        // Reservation ids start at 1 and go up by one with each reserve.
        this.reservations.timestamp = 1L;
        this.schedule.expiresAt = -1L;
        this.schedule.state = 1;
        this.status.message = "";
        // The mask makes the id non-negative, and 0 is mapped to 1, so ownerId is always positive.
        long id = System.nanoTime() & Long.MAX_VALUE;
        ownerId = id == 0L ? 1L : id;
        this.slot.cleanup = new JobRunnable(this, 1);
    }

    /**
     * Trims, collapses runs of whitespace to one space and upper-cases, so "ab  cd" equals "AB
     * CD". Null or blank input never matches, not even another blank.
     */
    public static boolean sameNormalized(final String left, final String right) {
        String normalizedLeft = left == null ? "" : left.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US);
        String normalizedRight = right == null ? "" : right.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US);
        return !normalizedLeft.isEmpty() && normalizedLeft.equals(normalizedRight);
    }

    /** Same as sameNormalized: two transmit messages that differ only in case and spacing. */
    public static boolean sameMessage(final String left, final String right) {
        return sameNormalized(left, right);
    }

    /**
     * The three sources are read without a shared lock, so the result can already be stale.
     */
    public final boolean isBusy() {
        return this.pending || this.reservations.hasValue() ||
                this.slot.getResult() != null;
    }

    /**
     * The lock order is this, then status.
     */
    public final synchronized void markBusy(final String message) {
        this.checkWatchdog();
        var s = this.status;
        synchronized (s) {
            s.active = true;
            s.message = message.trim();
            // Both fields go up by one on each change and act as change counters for currentStatus
            // readers.
            s.lastUpdatedMillis += 1L;
            s.intervalMillis += 1L;
        }
    }

    /**
     * Returns false when closed, or when a status is active and trustedPath is false. Returns true
     * when it clears a status or when none was active.
     */
    public final boolean tryClear(final boolean trustedPath) {
        this.checkWatchdog();
        if (this.closed) return false;
        var s = this.status;
        synchronized (s) {
            if (s.active) {
                if (!trustedPath) return false;
                s.active = false;
                s.message = "";
                s.intervalMillis += 1L;
                return true;
            }
        }
        return true;
    }

    public final SlotKey2 currentStatus() {
        var key = this.status;
        synchronized (key) {
            boolean active = key.active;
            long lastUpdatedMillis = key.lastUpdatedMillis;
            long intervalMillis = key.intervalMillis;
            return new SlotKey2(lastUpdatedMillis, intervalMillis, active);
        }
    }

    public final ReleaseToken reserve(
            final Owner2 kind,
            final long expiresAt,
            final long repeat) {
        // A closed coordinator returns null before the arguments are checked.
        if (this.closed) return null;
        var reservation = this.reservations;
        synchronized (reservation) {
            // Requires expiresAt >= 0 and repeat > expiresAt.
            if (expiresAt < 0L || repeat <= expiresAt)
                throw new IllegalArgumentException("Invalid TX reservation interval");
            // Only one reservation at a time; a second request gets null.
            if (reservation.value != null) return null;
            var token = new ReleaseToken(reservation.timestamp++, kind, expiresAt, repeat);
            reservation.value = token;
            return token;
        }
    }

    /**
     * Clears only the reservation whose id matches. A null or stale token returns false.
     */
    public final boolean cancel(final ReleaseToken reservation) {
        var value = this.reservations;
        synchronized (value) {
            if (reservation != null) {
                var boundReservation = (ReleaseToken) value.value;
                if (boundReservation != null && boundReservation.id == reservation.id) {
                    value.value = null;
                    return true;
                }
            }
            return false;
        }
    }

    /** Whether token is the reservation held right now (same id). */
    public final boolean holds(final ReleaseToken token) {
        var value = this.reservations;
        synchronized (value) {
            var held = (ReleaseToken) value.value;
            return token != null && held != null && held.id == token.id;
        }
    }

    /**
     * After a clock correction: drops the transmit reservation, whose window was timed on the old
     * clock, so the next reservation is computed on the corrected one.
     */
    public final void realign() {
        var value = this.reservations;
        synchronized (value) {
            value.value = null;
        }
    }

    public final long currentReservationEnd() {
        var value = reservations;
        synchronized (value) {
            var boundReservation = (ReleaseToken) value.value;
            return boundReservation == null ? -1L : boundReservation.endMillis;
        }
    }

    public final boolean overlapsReservation(final long start, final long duration) {
        var value = reservations;
        synchronized (value) {
            // A negative duration counts as zero.
            final long end = Math.max(0L, duration) + start;
            var boundReservation = (ReleaseToken) value.value;
            // Half-open overlap test. For a reservation from 1000 to 2000, start 2000 does not
            // overlap, while start 1500 with duration 0 does.
            return boundReservation != null && start < boundReservation.endMillis && end > boundReservation.startMillis;
        }
    }

    public final String currentReservationLabel() {
        var value = reservations;
        synchronized (value) {
            var boundReservation = (ReleaseToken) value.value;
            return boundReservation == null ? "none" : boundReservation.kind.label;
        }
    }

    public final boolean isCurrentReservation(long expiresAt, long repeat, FtMode kind) {
        var s = schedule;
        synchronized (s) {
            // For example, with slotMs 15000 and expiresAt 0, repeat may be at most 20000.
            return kind != null && s.mode == kind && expiresAt >= 0L && s.expiresAt == expiresAt && repeat <= expiresAt + kind.slotMs + 5_000L;
        }
    }

    public final void releaseSenderReservation(final long expiresAt) {
        var dest = this.schedule;
        synchronized (dest) {
            // A caller with an older expiresAt cannot reset a newer schedule.
            if (dest.expiresAt == expiresAt) {
                dest.reset();
            }
        }
    }

    /**
     * Counts every call in drops. If a pending opportunity is due now, it is posted to the main
     * handler, with at most 64 outstanding.
     */
    public final void checkWatchdog() {
        IdleWatcher watchdog = this.watchdog;
        if (watchdog == null || !watchdog.scheduled) return;
        watchdog.drops.incrementAndGet();
        Opportunity pending = watchdog.pending;
        if (pending == null) return;
        long now;
        try {
            now = ((ActivityBinding) watchdog.clock.source).currentMillis();
        } catch (RuntimeException | LinkageError error) {
            // If the clock cannot be read, the deadline is extended with 0.
            watchdog.extendDeadline(0L);
            return;
        }
        if (now < pending.minTime || now > IdleWatcher.deadlineOf(pending)) {
            watchdog.extendDeadline(now);
            return;
        }
        synchronized (watchdog.lock) {
            // scheduled was read without the lock above, so it is checked again here.
            if (!watchdog.scheduled) return;
            if (watchdog.pendingCount.get() >= 64) {
                watchdog.extendDeadline(now);
                return;
            }
            watchdog.pendingCount.incrementAndGet();
            // nextDeadline can only move earlier.
            watchdog.nextDeadline = Math.min(watchdog.nextDeadline, now);
        }
        final AtomicBoolean released = new AtomicBoolean();
        try {
            MainActivityBridge bridge = watchdog.context;
            TaskRunnable6 entry =
                    new TaskRunnable6(watchdog, pending, now, released, 15);
            // postDelayed returns false when the task was not queued. The count is then released
            // using the flag shared with the task.
            if (!bridge.activity.mainHandler.postDelayed(entry, 0L)) {
                watchdog.extendDeadline(now);
                watchdog.releaseOnce(released);
            }
        } catch (RuntimeException | LinkageError postError) {
            watchdog.extendDeadline(now);
            watchdog.releaseOnce(released);
        }
    }

    public final synchronized void recordEvent(final String reason, final boolean failed) {
        this.checkWatchdog();
        // The sequence is incremented before the worker stops.
        ++this.sequence;
        this.worker.stop(reason, failed);
    }

    /**
     * Each slot change runs the slot's cleanup first, then writes while slot.lock is marked active.
     */
    public final void clearFlag() {
        final ReferenceSlot slot = this.slot;
        slot.runCleanup();
        final RuntimeServiceHub lock = slot.lock;
        lock.markActive();
        try {
            slot.closed.set(false);
        } finally {
            lock.markIdle();
        }
    }

    public final void raiseFlag() {
        final ReferenceSlot slot = this.slot;
        slot.runCleanup();
        final RuntimeServiceHub lock = slot.lock;
        lock.markActive();
        try {
            slot.closed.set(true);
        } finally {
            lock.markIdle();
        }
    }

    /**
     * A QSO transmission ended in a way only the operator can resolve: the slot flag is raised, as
     * for a superseded draft, and the reason becomes the status message.
     */
    public final void requireRetry(final String reason) {
        raiseFlag();
        // Same lock order as markBusy: this, then status.
        synchronized (this) {
            var s = this.status;
            synchronized (s) {
                s.message = reason;
            }
        }
    }

    /**
     * A deferred QSO transmission started again: the retry that requireRetry asked of the operator
     * is settled, so its slot flag drops and its reason (a message set without an active status)
     * is cleared. An active status keeps its message.
     */
    public final void onStarted() {
        clearFlag();
        synchronized (this) {
            var s = this.status;
            synchronized (s) {
                if (!s.active) {
                    s.message = "";
                }
            }
        }
    }

    public final void clearOwner() {
        final ReferenceSlot slot = this.slot;
        slot.runCleanup();
        final RuntimeServiceHub lock = slot.lock;
        lock.markActive();
        try {
            slot.slot.set(null);
        } finally {
            lock.markIdle();
        }
    }

    /**
     * The coordinator stops: the running transmit sequence is cancelled and the active draft
     * leaves the slot, so nothing is keyed for the dropped reply.
     */
    public final void halt() {
        final TransmitState state = this.slot.getResult();
        if (state != null) {
            state.cancel("QSO TX halted");
        }
        clearOwner();
    }

    /**
     * A transmit sequence ended: PTT is no longer held, the radio no longer keyed under it, and
     * its claim leaves the slot if it still holds it. The slot's cleanup is returned for the
     * caller to run where it wants (QueuedTask posts it to the QSO context).
     */
    public final Runnable finish(final TransmitState state) {
        state.finished.set(true);
        state.clearWorker();
        this.holdingForPtt = false;
        this.transmitting = false;
        releaseIfMatches(state);
        return this.slot.cleanup;
    }

    /**
     * Stops what is keyed or about to key: the running transmit sequence is cancelled with the
     * reason (as a failure when failed), and the worker stops with the same reason.
     */
    public final void stopTransmit(final String reason, final boolean failed) {
        final TransmitState state = this.slot.getResult();
        if (state != null) {
            if (failed) {
                state.cancelOnFailure(reason);
            } else {
                state.cancel(reason);
            }
        }
        recordEvent(reason, failed);
    }

    /**
     * Arms (or disarms) the queued transmission: an armed coordinator counts as busy and keys at
     * the next permitted slot; clearQueue disarms it as well.
     */
    public final void setArmed(final boolean armed) {
        this.checkWatchdog();
        this.pending = armed;
    }

    /**
     * The status line after a QSO transmission ended: the failure or cancel reason, else the
     * active safety inhibit; null when there is nothing to report, so the shown status stays.
     */
    public final String statusFor(final TransmitState state) {
        if (state != null && state.isCanceled()) {
            return state.isCanceledByFailure() ? "QSO TX failed: " + state.cancelMessage() : state.cancelMessage();
        }
        final StatusSnapshot2 s = this.status;
        synchronized (s) {
            if (s.active) {
                return s.message.isEmpty() ? "TX inhibited" : "TX inhibited: " + s.message;
            }
        }
        return null;
    }

    /** Drops the queued transmit window, so nothing reserved earlier keys after this. */
    public final void clearQueue() {
        final CachedValue value = this.reservations;
        synchronized (value) {
            value.value = null;
        }
        this.pending = false;
    }

    /**
     * The final-73 closeout was credited: its draft leaves the slot, active and retained, and the
     * retry flag drops, so it is not sent again. The claim stays until the transmission finishes.
     */
    public final void clearCloseout() {
        final ReferenceSlot slot = this.slot;
        slot.runCleanup();
        final RuntimeServiceHub lock = slot.lock;
        lock.markActive();
        try {
            slot.slot.set(null);
            slot.value = null;
            slot.closed.set(false);
        } finally {
            lock.markIdle();
        }
    }

    /** Empties the slot: no active or retained draft, no claim and no raised flag. */
    public final void clearSlot() {
        final ReferenceSlot slot = this.slot;
        slot.runCleanup();
        final RuntimeServiceHub lock = slot.lock;
        lock.markActive();
        try {
            slot.slot.set(null);
            slot.value = null;
            slot.result.set(null);
            slot.closed.set(false);
        } finally {
            lock.markIdle();
        }
    }

    public final boolean releaseIfMatches(final TransmitState claim) {
        final ReferenceSlot slot = this.slot;
        slot.runCleanup();
        slot.lock.markActive();
        try {
            final AtomicReference current = slot.result;
            // Retry while the slot still holds this claim.
            do {
                if (current.compareAndSet(claim, null)) {
                    slot.value = null;
                    return true;
                }
            } while (current.get() == claim);
        } finally {
            slot.lock.markIdle();
        }
        return false;
    }

    public final StatusRecord3 snapshotSlot() {
        final ReferenceSlot slot = this.slot;
        // Read without the lock. The stamps taken before and after let compareStamps tell whether
        // the lock changed during the read.
        final CounterSnapshot before = slot.lock.snapshotCounters();
        final PreparedQso active = slot.slot.get();
        final PreparedQso retained = slot.value;
        final boolean claimed = slot.result.get() != null;
        final boolean flagged = slot.closed.get();
        final CounterSnapshot after = slot.lock.snapshotCounters();
        return new StatusRecord3(active, retained, claimed, flagged, after.version, RuntimeServiceHub.isSameCounter(before, after));
    }

    public final RetryPolicy3 snapshot() {
        final AutoCqController2 worker = this.worker;
        // Same unlocked read as snapshotSlot, with lock stamps taken before and after.
        final CounterSnapshot before = worker.lock.snapshotCounters();
        final boolean running = worker.running;
        final Thread thread = worker.thread;
        final int startCount = worker.startCount;
        final int stopCount = worker.stopCount;
        final String lastMessage = worker.lastMessage;
        final CounterSnapshot after = worker.lock.snapshotCounters();
        return new RetryPolicy3(running, thread != null && thread.isAlive(), startCount, stopCount, lastMessage, after.version, RuntimeServiceHub.isSameCounter(before, after));
    }

}
