package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Kind 0 replaces the stored activation and kind 1 closes it out. Both make their changes while
 * holding ActivationStateStore.LOCK.
 */
public final class CloseoutTask implements Callable {
    public final int kind;
    public final ActivationController owner;
    public final QsoRecord4 target;

    public CloseoutTask(ActivationController owner, QsoRecord4 target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0: {
                ActivationController controller = owner;
                QsoRecord4 request = target;
                ActivationStateStore store = (ActivationStateStore) ((NetworkClockSync) ((AppSupport) controller.context).primary).owner;
                ReentrantLock lock = ActivationStateStore.LOCK;
                lock.lock();
                QsoRecord4 current;
                try {
                    // The revision is reloaded first so the increment starts from the persisted
                    // value.
                    store.reloadRevision();
                    QsoRecord4 previous = (QsoRecord4) store.stateHolder.delegate;
                    current = previous;
                    long revision = store.revision;
                    // A null request stores an empty record.
                    QsoRecord4 replacement = request == null ? QsoRecord4.empty() : request;
                    store.stateHolder.setActivation(replacement);
                    // The revision wraps from Long.MAX_VALUE to 1, so it stays positive.
                    store.revision = store.revision == Long.MAX_VALUE ? 1L : 1 + store.revision;
                    if (store.saveState((QsoRecord4) store.stateHolder.delegate)) {
                        current = (QsoRecord4) store.stateHolder.delegate;
                    } else {
                        // If saving fails, the old record and revision are restored and current
                        // remains the previous record.
                        store.restore(previous, revision);
                    }
                } finally {
                    // The snapshot is rebuilt in finally, before unlocking, so it matches the
                    // stored state even if saving throws.
                    store.snapshot = new TimedKey2((QsoRecord4) store.stateHolder.delegate, store.revision);
                    ActivationStateStore.LOCK.unlock();
                }
                // Returns true only when the stored record has the requested key and sequence. It
                // is false after a failed save.
                return current.key.equals(request.key) && current.sequence == request.sequence;
            }
            default: {
                ActivationController controller = this.owner;
                QsoRecord4 expected = this.target;
                AppSupport app = (AppSupport) controller.context;
                QsoRecord4 current = ((NetworkClockSync) app.primary).getSnapshot();
                // A first check against the snapshot, taken without the lock. An inactive or
                // different activation fails without touching the store.
                if (!current.isActive() || !current.key.equals(expected.key)) {
                    return LookupResult.failure("Activation changed before closeout could finish.");
                }
                final NetworkClockSync store = (NetworkClockSync) app.primary;
                // The expected record's endTime becomes the closing time passed to closedAt.
                long expectedVersion = expected.endTime;
                final ActivationStateStore stateStore = (ActivationStateStore) store.owner;
                ReentrantLock lock = ActivationStateStore.LOCK;
                lock.lock();
                QsoRecord4 previous = null;
                QsoRecord4 closed = null;
                QsoRecord4 outcome;
                try {
                    stateStore.reloadRevision();
                    previous = (QsoRecord4) stateStore.stateHolder.delegate;
                    final long revision = stateStore.revision;
                    closed = previous.closedAt(expectedVersion);
                    LocalCacheStore localCacheStore = stateStore.stateHolder;
                    localCacheStore.delegate = QsoRecord4.empty();
                    stateStore.revision = stateStore.revision == Long.MAX_VALUE ? 1L : 1 + stateStore.revision;
                    if (stateStore.saveState((QsoRecord4) stateStore.stateHolder.delegate)) {
                        outcome = closed;
                    } else {
                        stateStore.restore(previous, revision);
                        outcome = previous;
                    }
                } finally {
                    stateStore.snapshot = new TimedKey2((QsoRecord4) stateStore.stateHolder.delegate, stateStore.revision);
                    ActivationStateStore.LOCK.unlock();
                }
                // Here an active outcome can only be the restored previous record, meaning the
                // save failed.
                if (outcome.isActive()) {
                    return LookupResult.failure("Activation settings could not be saved · activation remains active; retry End activation.");
                }
                return new LookupResult(outcome, "");

            }
        }
    }
}
