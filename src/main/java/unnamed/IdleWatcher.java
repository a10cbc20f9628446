/*
 * Tracks a pending transmit opportunity against its deadline in a RetryScheduler, using a poll
 * task posted on the activity's main handler. If a poll cannot be posted, it stops scheduling,
 * flushes the pending opportunity and stops all tracked entries at the last seen time. close does
 * a similar teardown after removing the poll. The shared deadline is combined with new proposals
 * through MinLongOperator. A count of holders guarded by lock resets nextDeadline when the last
 * one releases. postCount is incremented after a failed post, a deadline proposal and a
 * missed-opportunity cancel.
 */
package unnamed;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class IdleWatcher implements AutoCloseable {
    public final RetryScheduler tracker;
    public final long thresholdNanos;
    public final TypedLongSupplier clock;
    public final ActivityValueSupplier listener;
    /** The poll reads the expected transmit action (an ActionPlan) through this name: the same supplier. */
    public final ActivityValueSupplier latestState;
    /**
     * When this watcher was made (wall clock): the queued-at stamp of every opportunity it
     * records, so the same slot and message give an equal opportunity.
     */
    public final long origin = System.currentTimeMillis();
    public final MainActivityBridge context;
    public volatile Opportunity pending;
    public ActionPlan lastState;
    public long lastSeen = -1L;
    public final AtomicLong postCount = new AtomicLong();
    public final AtomicLong deadline = new AtomicLong(Long.MAX_VALUE);
    public final AtomicLong drops = new AtomicLong();
    public final AtomicInteger pendingCount = new AtomicInteger();
    public final Object lock = new Object();
    public volatile boolean scheduled;
    public long nextDeadline = Long.MAX_VALUE;
    public final DispatchTask5 pollTask = new DispatchTask5(7, this);

    public IdleWatcher(RetryScheduler tracker, long thresholdNanos, TypedLongSupplier clock,
                ActivityValueSupplier listener, MainActivityBridge context) {
        // Only the threshold is validated; zero or a negative value is refused.
        if (thresholdNanos <= 0L) {
            RemoteDataLoader.throwIllegalMessage("Observer inputs are required.");
            throw null;
        }
        this.tracker = tracker;
        this.thresholdNanos = thresholdNanos;
        this.clock = clock;
        this.listener = listener;
        this.latestState = listener;
        this.context = context;
    }

    /**
     * Two plans count as the same state only if all seven fields match. message is compared with
     * Objects.equals, so equal text in distinct objects, or two nulls, still matches.
     */
    public static boolean isSameState(ActionPlan left, ActionPlan right) {
        return left.mode == right.mode
                && left.type == right.type
                && left.operator == right.operator
                && left.startedAt == right.startedAt
                && Objects.equals(left.message, right.message)
                && left.result == right.result
                && left.stamp == right.stamp;
    }

    public static long deadlineOf(Opportunity opportunity) {
        // The deadline is the opportunity's minimum time plus half its slot window, less 400.
        // Example: minTime 15000 with a half window of 7500 gives 22100.
        return opportunity.minTime + BelletoUtils.getSlotHalfWindow(opportunity.source) - 400L;
    }

    public final void schedulePoll(long delayMillis) {
        // Nothing is posted once scheduling is off, so a poll running after close does not repost
        // itself.
        if (!scheduled) {
            return;
        }

        boolean posted;
        try {
            posted = context.activity.mainHandler.postDelayed(pollTask, delayMillis);
        } catch (RuntimeException | LinkageError exception) {
            posted = false;
        }

        // postDelayed returns false when the handler's looper is exiting. The watcher then stops
        // scheduling, flushes the pending opportunity and stops all entries at the last seen time,
        // or 0 if none was seen.
        if (!posted) {
            scheduled = false;
            postCount.incrementAndGet();
            flushPending();
            tracker.stopAll(Math.max(0L, lastSeen));
        }
    }

    @Override
    public final void close() {
        scheduled = false;
        context.activity.mainHandler.removeCallbacks(pollTask);
        long now;
        try {
            // If the clock fails, the last seen time is used instead.
            now = ((ActivityBinding) clock.source).currentTime();
        } catch (RuntimeException | LinkageError exception) {
            now = lastSeen;
        }

        long pendingDeadline;
        synchronized (lock) {
            pendingDeadline = nextDeadline;
        }

        // Entries are stopped before the smaller of the shared deadline and nextDeadline; both
        // start at Long.MAX_VALUE.
        tracker.stopBefore(Math.min(deadline.get(), pendingDeadline));
        tracker.stopAll(Math.max(0L, now));
        pending = null;
        lastState = null;
        lastSeen = -1L;
    }

    public final void extendDeadline(long proposedDeadline) {
        // Negative proposals are clamped to 0 before being combined into the shared deadline.
        long normalized = Math.max(0L, proposedDeadline);
        deadline.accumulateAndGet(normalized, new MinLongOperator());
        postCount.incrementAndGet();
    }

    public final void releaseOnce(AtomicBoolean released) {
        // The flag lets each holder release at most once; a repeated call leaves the count alone.
        if (!released.compareAndSet(false, true)) {
            return;
        }

        synchronized (lock) {
            // When the last holder releases, nextDeadline returns to Long.MAX_VALUE, so it no
            // longer limits what close stops.
            if (pendingCount.decrementAndGet() == 0) {
                nextDeadline = Long.MAX_VALUE;
            }
        }
    }

    public final void flushPending() {
        long now;
        try {
            now = ((ActivityBinding) clock.source).currentTime();
        } catch (RuntimeException | LinkageError exception) {
            // -1 stands for an unreadable clock and is passed on as the time.
            now = -1L;
        }

        finishPending(now);
        if (pending != null) {
            tracker.stopEntry(pending, now);
        }

        pending = null;
    }

    public final void finishPending(long now) {
        Opportunity opportunity = pending;
        // Acts only when an opportunity is pending, a state was seen before its deadline, and now
        // is past that deadline, meaning the opportunity was missed. Example: with deadline 22100
        // and lastSeen 21000, now 22500 cancels, while now 22000 returns.
        if (opportunity == null
                || lastSeen < 0L
                || lastSeen >= deadlineOf(opportunity)
                || now <= deadlineOf(opportunity)) {
            return;
        }

        RetryScheduler scheduler = tracker;
        // Holding the scheduler's monitor makes the lookup, the cancelled check and the flag
        // change one step for other code that locks the scheduler.
        synchronized (scheduler) {
            QsoTracker entry = scheduler.find(opportunity);
            if (entry == null || entry.cancelled) {
                return;
            }
            entry.cancelled = true;
            // An event is added only for entries with a non-negative lastUpdate.
            if (entry.lastUpdate >= 0L) {
                scheduler.addEvent(RetryScheduler.bumpAndSnapshot(entry));
            }
        }

        postCount.incrementAndGet();
    }
}
