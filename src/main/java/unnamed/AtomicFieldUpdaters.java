/*
 * Implements the StationUtils operations through five field updaters handed in by the caller, so
 * one instance can act on ThreadNode and Describable objects without owning their fields. The two
 * link methods use lazySet, an ordered write that other threads may see late. The three
 * compare-and-set methods each pair one updater with a retry loop. That loop returns true on
 * success and returns false only after a read shows the field no longer holds the expected value.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class AtomicFieldUpdaters
        extends StationUtils {
    public final AtomicReferenceFieldUpdater callbackUpdater;
    public final AtomicReferenceFieldUpdater parentUpdater;
    public final AtomicReferenceFieldUpdater leftUpdater;
    public final AtomicReferenceFieldUpdater stateUpdater;
    public final AtomicReferenceFieldUpdater valueUpdater;

    public AtomicFieldUpdaters(AtomicReferenceFieldUpdater callbackUpdater, AtomicReferenceFieldUpdater parentUpdater, AtomicReferenceFieldUpdater leftUpdater, AtomicReferenceFieldUpdater stateUpdater, AtomicReferenceFieldUpdater valueUpdater) {
        this.callbackUpdater = callbackUpdater;
        this.parentUpdater = parentUpdater;
        this.leftUpdater = leftUpdater;
        this.stateUpdater = stateUpdater;
        this.valueUpdater = valueUpdater;
    }

    @Override
    public final void linkAfter(ThreadNode node, ThreadNode next) {
        // The field chosen by parentUpdater gets next, with no fence for later reads, so another
        // thread is only sure to see it after a later volatile write or compare-and-set.
        this.parentUpdater.lazySet(node, next);
    }

    @Override
    public final void setOwnerThread(ThreadNode node, Thread thread) {
        // The thread goes into the field chosen by callbackUpdater, ordered the same way as
        // linkAfter.
        this.callbackUpdater.lazySet(node, thread);
    }

    // Each compare-and-set retries while the field still holds the expected value,
    // so only a real change by another thread makes it fail.
    @Override
    public final boolean compareAndSetNext(Describable future, ListenerNode expect, ListenerNode update) {
        // By the code, compareAndSetNext uses stateUpdater, compareAndSetItem uses valueUpdater
        // and compareAndSetTail uses leftUpdater, whatever the method names suggest.
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater;
        do {
            atomicReferenceFieldUpdater = this.stateUpdater;
            if (atomicReferenceFieldUpdater.compareAndSet(future, expect, update)) {
                return true;
            }
        } while (atomicReferenceFieldUpdater.get(future) == expect);
        return false;
    }

    @Override
    public final boolean compareAndSetItem(Describable future, Object expect, Object update) {
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater;
        do {
            atomicReferenceFieldUpdater = this.valueUpdater;
            if (atomicReferenceFieldUpdater.compareAndSet(future, expect, update)) {
                return true;
            }
        } while (atomicReferenceFieldUpdater.get(future) == expect);
        return false;
    }

    @Override
    public final boolean compareAndSetTail(Describable future, ThreadNode expect, ThreadNode update) {
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater;
        do {
            atomicReferenceFieldUpdater = this.leftUpdater;
            if (atomicReferenceFieldUpdater.compareAndSet(future, expect, update)) {
                return true;
            }
        } while (atomicReferenceFieldUpdater.get(future) == expect);
        return false;
    }
}
