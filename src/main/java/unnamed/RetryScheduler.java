package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * The transmit-opportunity evidence the coordinator keeps for diagnostics: records waiting to be
 * flushed, how many were lost, how many handed-off records are not yet confirmed delivered, and
 * the lost count already reported. Readers and writers synchronize on this object.
 * It also tracks each open opportunity (one QsoTracker per slot) until it is stopped; a stopped or
 * changed opportunity becomes a TxOpportunity record in recentResults.
 */
public final class RetryScheduler {
    public final ArrayList<TxOpportunity> recentResults = new ArrayList<>();
    public long droppedCount;
    public long available;
    public long lastKnown;
    /** Above this many attempts a record reports the cap and sets attemptOverflow. */
    public static final int MAX_ATTEMPTS = 255;
    public final LinkedHashMap<Opportunity, QsoTracker> open = new LinkedHashMap<>();
    /** Open opportunities whose state changed since emitPendingState last recorded them. */
    private final LinkedHashSet<Opportunity> changed = new LinkedHashSet<>();

    public synchronized QsoTracker find(Opportunity opportunity) {
        return open.get(opportunity);
    }

    /**
     * Records an outcome for the opportunity at now, opening its entry on first sight. Outcomes
     * that put audio on the air, or tried to, count as attempts.
     */
    public synchronized void add(Opportunity opportunity, long now, TxOutcome outcome, boolean manual) {
        QsoTracker entry = open.get(opportunity);
        StationState state = stateOf(outcome);
        if (entry == null) {
            entry = new QsoTracker(opportunity, now, state, manual);
            open.put(opportunity, entry);
        } else if (entry.state != state) {
            entry.state = state;
        }
        if (isAttempt(outcome)) {
            entry.started = true;
            entry.sentCalls.add(now);
        }
        entry.lastUpdate = Math.max(entry.lastUpdate, now);
        changed.add(opportunity);
    }

    /** The opportunity was held back for safety at now, just before its window closed. */
    public synchronized void markSafetyHold(Opportunity opportunity, long now) {
        QsoTracker entry = open.get(opportunity);
        if (entry == null || entry.cancelled) {
            return;
        }
        entry.state = StationState.SAFETY_HOLD;
        entry.lastUpdate = Math.max(entry.lastUpdate, now);
        changed.add(opportunity);
    }

    /**
     * Records a state that reached an open opportunity from outside its watcher, such as an
     * operator override. The opportunity is found by owner, slot, generation and transaction; one
     * that is not open is left alone.
     */
    public synchronized void record(Owner2 kind, long slot, String transactionId, long generation, StationState state) {
        for (QsoTracker entry : open.values()) {
            Opportunity opportunity = entry.owner;
            if (opportunity.kind == kind && opportunity.minTime == slot && opportunity.maxTime == generation
                    && opportunity.transactionId.equals(transactionId == null ? "" : transactionId)) {
                if (!entry.cancelled) {
                    entry.state = state;
                    changed.add(opportunity);
                }
                return;
            }
        }
    }

    /**
     * A transmission was attempted under the lease leaseId for attempt's slot: the open
     * opportunity of that slot and mode (Auto CQ when cq, else the QSO) counts it as an attempt.
     * An attempt with no open opportunity is not recorded.
     */
    public synchronized void record(TxAttempt attempt, long leaseId, boolean cq) {
        Owner2 kind = cq ? Owner2.AUTO_CQ : Owner2.QSO;
        long now = Clock.nowMillis();
        for (QsoTracker entry : open.values()) {
            Opportunity opportunity = entry.owner;
            if (opportunity.kind == kind && opportunity.source == attempt.mode && opportunity.minTime == attempt.slot) {
                if (!entry.cancelled) {
                    entry.started = true;
                    entry.sentCalls.add(now);
                    entry.lastUpdate = Math.max(entry.lastUpdate, now);
                    changed.add(opportunity);
                }
                return;
            }
        }
    }

    /** Records every open opportunity whose state changed since the last call, observed up to now. */
    public synchronized void emitPendingState(long now) {
        for (Opportunity opportunity : changed) {
            QsoTracker entry = open.get(opportunity);
            if (entry == null || entry.cancelled) {
                continue;
            }
            entry.lastUpdate = Math.max(entry.lastUpdate, now);
            addEvent(bumpAndSnapshot(entry));
        }
        changed.clear();
    }

    /**
     * Closes the opportunity at now and records its final state. A negative now means the clock
     * could not be read: the record then reports an observation gap.
     */
    public synchronized void stopEntry(Opportunity opportunity, long now) {
        QsoTracker entry = open.remove(opportunity);
        changed.remove(opportunity);
        if (entry != null) {
            finish(entry, now);
        }
    }

    /** Closes every open opportunity whose slot starts before deadline, at the deadline. */
    public synchronized void stopBefore(long deadline) {
        Iterator<QsoTracker> it = open.values().iterator();
        while (it.hasNext()) {
            QsoTracker entry = it.next();
            if (entry.owner.minTime < deadline) {
                it.remove();
                changed.remove(entry.owner);
                finish(entry, deadline);
            }
        }
    }

    /** Closes every open opportunity at now. */
    public synchronized void stopAll(long now) {
        ArrayList<QsoTracker> entries = new ArrayList<>(open.values());
        open.clear();
        changed.clear();
        for (QsoTracker entry : entries) {
            finish(entry, now);
        }
    }

    private void finish(QsoTracker entry, long now) {
        // A cancelled entry was already recorded when it was cancelled.
        if (entry.cancelled || entry.finished) {
            return;
        }
        entry.finished = true;
        if (now < 0L) {
            entry.failed = true;
        } else {
            entry.lastUpdate = Math.max(entry.lastUpdate, now);
        }
        addEvent(bumpAndSnapshot(entry));
    }

    /** Advances the entry's record version and returns its record as it stands. */
    public static TxOpportunity bumpAndSnapshot(QsoTracker entry) {
        entry.elapsed++;
        int attempts = entry.sentCalls.size();
        boolean overflow = attempts > MAX_ATTEMPTS;
        // Coverage means the entry was watched until it was stopped, with no lost clock reading.
        boolean coverage = entry.finished && !entry.failed && !entry.cancelled;
        return new TxOpportunity(entry.owner, entry.startTime, Math.max(entry.startTime, entry.lastUpdate),
                outcomeOf(entry), overflow ? MAX_ATTEMPTS : attempts, overflow, coverage, entry.failed, entry.elapsed);
    }

    private static boolean isAttempt(TxOutcome outcome) {
        return outcome == TxOutcome.AUDIO_SUBMITTED || outcome == TxOutcome.ATTEMPTED_NO_AUDIO
                || outcome == TxOutcome.ATTEMPTED_UNCONFIRMED;
    }

    /** The station state an outcome leaves; the attempt and eligibility outcomes leave it READY. */
    private static StationState stateOf(TxOutcome outcome) {
        for (StationState state : StationState.values()) {
            if (state.name().equals(outcome.name())) {
                return state;
            }
        }
        return StationState.READY;
    }

    /** A READY entry reports its attempt, or ELIGIBLE_UNRESERVED when none was made. */
    private static TxOutcome outcomeOf(QsoTracker entry) {
        if (entry.state == null) {
            return TxOutcome.UNKNOWN;
        }
        if (entry.state == StationState.READY) {
            return entry.started ? TxOutcome.AUDIO_SUBMITTED : TxOutcome.ELIGIBLE_UNRESERVED;
        }
        return TxOutcome.valueOf(entry.state.name());
    }

    public synchronized void addEvent(TxOpportunity event) {
        recentResults.add(event);
    }

    /** A delivered (or abandoned) batch no longer counts as awaiting delivery; never below 0. */
    public synchronized void release(int count) {
        available = Math.max(0L, available - Math.max(0, count));
    }

    /**
     * The transmit lease of the opportunity was released: records whether its audio reached the
     * output (AUDIO_SUBMITTED) or the attempt ended without audio (ATTEMPTED_NO_AUDIO), then closes
     * the opportunity. The tracker keys entries by opportunity, so leaseId only names the lease.
     */
    public synchronized void release(Opportunity opportunity, long leaseId, boolean audio) {
        long now = Clock.nowMillis();
        add(opportunity, now, audio ? TxOutcome.AUDIO_SUBMITTED : TxOutcome.ATTEMPTED_NO_AUDIO, false);
        stopEntry(opportunity, now);
    }

    /** Marks lost evidence up to lost as reported, so the next flush reports only newer losses. */
    public synchronized void updateMax(long lost) {
        lastKnown = Math.max(lastKnown, lost);
    }
}
