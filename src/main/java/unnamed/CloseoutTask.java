/*
 * Replaces or closes out the stored activation under a shared lock and reports the result. Both
 * paths refresh the revision, change the state holder, bump the revision and try to save. A failed
 * save restores the previous activation and revision, and the finally block always rebuilds the
 * snapshot from the state left behind before unlocking. Kind 18 wraps kind 1 and turns its
 * LookupResult, or a runtime or linkage error, into an outcome code posted to the UI.
 */
package unnamed;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Kind 0 replaces the stored activation and kind 1 closes it out. Both make their changes while
 * holding ActivityStateStore.LOCK. Kind 18 is the activity closeout queued on the logbook
 * (MainActivityBridge.closeoutActivity): it runs kind 1's closeout for the finished session and
 * tells the listener on the main thread, 1 when it was closed out, 2 when it failed.
 */
public final class CloseoutTask implements Callable, Runnable {
    public final int kind;
    public final ActivationController owner;
    public final Activation target;
    // Kind 18: the closeout service (its bridge posts the notice) and the listener it tells.
    public final ServiceLink link;
    public final CloseoutListener listener;

    public CloseoutTask(ActivationController owner, Activation target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.link = null;
        this.listener = null;
    }

    public CloseoutTask(ServiceLink link, ActivationController owner, Activation target, CloseoutListener listener,
            int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.link = link;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Any kind other than 18 runs call() directly and discards its result.
        if (kind != 18) {
            call();
            return;
        }
        MainActivityBridge bridge = (MainActivityBridge) link.bridge;
        int outcome;
        try {
            // Delegates the closeout to a kind 1 task with the same owner and target, whose call()
            // returns a LookupResult.
            LookupResult result = (LookupResult) new CloseoutTask(owner, target, 1).call();
            outcome = result.isSuccess() ? 1 : 2;
            if (!result.isSuccess()) {
                bridge.logByKind("Activity closeout failed: " + result.error);
            }
        } catch (RuntimeException | LinkageError e) {
            outcome = 2;
            bridge.logByKind("Activity closeout failed: " + e.getMessage());
        }
        // Posted after both the success and the failure branches.
        bridge.postToUi(new CloseoutNotice(listener, outcome));
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0: {
                ActivationController controller = owner;
                Activation request = target;
                ActivityStateStore store = (ActivityStateStore) ((NetworkClockSync) ((AppSupport) controller.context).primary).owner;
                ReentrantLock lock = ActivityStateStore.LOCK;
                lock.lock();
                Activation current;
                try {
                    // Refreshes the revision before it is captured below as the rollback point.
                    store.reloadRevision();
                    Activation previous = (Activation) store.stateHolder.delegate;
                    current = previous;
                    long revision = store.revision;
                    // A null request stores an empty activation.
                    Activation replacement = request == null ? Activation.empty() : request;
                    store.stateHolder.restoreActivation(replacement);
                    // The revision wraps from Long.MAX_VALUE to 1 instead of overflowing to a
                    // negative value; otherwise it steps by one, e.g. 41 becomes 42.
                    store.revision = store.revision == Long.MAX_VALUE ? 1L : 1 + store.revision;
                    if (store.saveState((Activation) store.stateHolder.delegate)) {
                        current = (Activation) store.stateHolder.delegate;
                    } else {
                        // On a failed save the previous activation and revision are put back, so
                        // current stays the old activation.
                        store.restore(previous, revision);
                    }
                } finally {
                    // Runs even when an exception escapes, so the snapshot matches the holder's
                    // state at unlock.
                    store.snapshot = new TimedKey2((Activation) store.stateHolder.delegate, store.revision);
                    ActivityStateStore.LOCK.unlock();
                }
                Activation wanted = request == null ? Activation.empty() : request;
                // True only when the activation left in place has the requested key and sequence.
                // A failed save returns false unless the previous activation already matched.
                return Objects.equals(current.key, wanted.key) && current.sequence == wanted.sequence;
            }
            default: {
                ActivationController controller = this.owner;
                Activation expected = this.target;
                AppSupport app = (AppSupport) controller.context;
                Activation current = ((NetworkClockSync) app.primary).getSnapshot();
                // Early check against the snapshot, made without the lock. It fails if the
                // activation ended or another one replaced it.
                if (!current.isActive() || !current.key.equals(expected.key)) {
                    return LookupResult.failure("Activation changed before closeout could finish.");
                }
                final NetworkClockSync store = (NetworkClockSync) app.primary;
                // The close time comes from the expected activation's endTime.
                long expectedVersion = expected.endTime;
                final ActivityStateStore stateStore = (ActivityStateStore) store.owner;
                ReentrantLock lock = ActivityStateStore.LOCK;
                lock.lock();
                Activation previous = null;
                Activation closed = null;
                Activation outcome;
                try {
                    stateStore.reloadRevision();
                    previous = (Activation) stateStore.stateHolder.delegate;
                    // Repeats the check under the lock, since the snapshot read above may be
                    // outdated by now.
                    if (!previous.isActive() || !previous.key.equals(expected.key)) {
                        return LookupResult.failure("Activation changed before closeout could finish.");
                    }
                    final long revision = stateStore.revision;
                    closed = previous.closedAt(expectedVersion);
                    LocalCacheStore localCacheStore = stateStore.stateHolder;
                    // Clears the stored activation; the closed copy is kept only as the returned
                    // outcome.
                    localCacheStore.delegate = Activation.empty();
                    stateStore.revision = stateStore.revision == Long.MAX_VALUE ? 1L : 1 + stateStore.revision;
                    if (stateStore.saveState((Activation) stateStore.stateHolder.delegate)) {
                        outcome = closed;
                    } else {
                        stateStore.restore(previous, revision);
                        // Falls back to the previous, still active activation, which the check
                        // below reports as a failure.
                        outcome = previous;
                    }
                } finally {
                    stateStore.snapshot = new TimedKey2((Activation) stateStore.stateHolder.delegate, stateStore.revision);
                    ActivityStateStore.LOCK.unlock();
                }
                // Only an active outcome means the save failed. A successful closeout returns the
                // closed activation with an empty message.
                if (outcome.isActive()) {
                    return LookupResult.failure("Activation settings could not be saved · activation remains active; retry End activation.");
                }
                return new LookupResult(outcome, "");

            }
        }
    }
}
