/*
 * Keeps a volatile state object for an owner. Each constructor picks a different owner and initial
 * state. With a CatalogRepository owner, refresh rebuilds the state from the last SOTA session.
 * bumpGeneration reads and increments a catalog generation counter in two transactions. findEntry
 * looks up a reference in the latest generation. Both of those lock the repository.
 */
package unnamed;

import app.belleto.app.SotaCatalogDatabase;
import app.belleto.app.SotaCatalogDatabase_Impl;

import java.util.concurrent.CopyOnWriteArraySet;

public final class CatalogStateHolder {
    /**
     * Volatile, so readers see the value refresh writes without taking a lock; the no-argument
     * constructor leaves it null.
     */
    public volatile Object state;
    /**
     * refresh, bumpGeneration and findEntry cast this to CatalogRepository, so they work only on
     * an instance built with the repository constructor.
     */
    public final Object owner;

    public CatalogStateHolder(CatalogRepository store) {
        state = new ActivityWindow(false, 0, 0L, 0L, "", "", 2);
        owner = store;
    }

    /**
     * The leading true marks a window built from a real snapshot; the constructor's placeholder
     * passes false with zeros and empty strings.
     */
    public static ActivityWindow fromSnapshot(SotaSessionInfo snapshot) {
        return new ActivityWindow(true, snapshot.limit, snapshot.startMillis,
            snapshot.endMillis, snapshot.name, snapshot.label, 2);
    }

    public synchronized void refresh() {
        state = fromSnapshot(((CatalogRepository) owner).lastSotaSession());
    }

    public BatchWriter bumpGeneration() {
        final CatalogRepository c = (CatalogRepository) owner;
        // Locking the repository keeps the read, the increment and the write together against
        // other callers that lock it, such as findEntry.
        synchronized (c) {
            final long currentGeneration =
                (Long) AdifLotwUtils.runTransaction(
                    ((SotaCatalogDatabase_Impl) c.database),
                    true,
                    false,
                    new DatabaseQuery3(13));
            // Stops before the increment, which would wrap Long.MAX_VALUE to a negative
            // generation.
            if (currentGeneration == Long.MAX_VALUE) {
                throw new IllegalStateException("SOTA catalog generation limit reached");
            } else {
                final long newGeneration = currentGeneration + 1L;
                AdifLotwUtils.runTransaction(
                    ((SotaCatalogDatabase_Impl) c.database),
                    false,
                    true,
                    new DatabaseJob(12, newGeneration));
                return new BatchWriter(c, newGeneration);
            }
        }
    }

    public SpotRecord6 findEntry(String ref) {
        final CatalogRepository store = (CatalogRepository) owner;
        synchronized (store) {
            try {
                Generation latest = ((QsoLogStore) store.dao).loadLatest();
                // With no generation recorded yet there is nothing to search, so the result is
                // null.
                if (latest == null) {
                    return null;
                } else {
                    SotaSummit entry = ((SotaCatalogDatabase) store.database).sotaDao().findEntry(
                        latest.activeGeneration, OperatorUtils.normalizeCallsigns(ref));
                    return entry != null ? entry.toSpotRecord() : null;
                }
            } catch (RuntimeException _ignored) {
                return null;
            } catch (LinkageError _ignored2) {
                return null;
            }
        }
    }

    public CatalogStateHolder(JobRunnable runner) {
        state = new SlotState("", false, false, 0L);
        owner = runner;
    }

    public CatalogStateHolder() {
        owner = new CopyOnWriteArraySet();
    }
}
