/*
 * Writes a sanitized record into the cache database in two steps. Step 0 queues a step-1 copy of
 * the task on the cache's writer. Step 1 runs the store write inside a database transaction and
 * then tells the cache that the write finished.
 */
package unnamed;

import app.belleto.app.QrzCacheDatabase_Impl;

public final class CacheWriteTask implements Runnable {
    public final int step;
    public final QrzCache cache;
    public final SanitizedRecord record;

    public CacheWriteTask(final QrzCache cache, final SanitizedRecord record, final int step) {
        this.step = step;
        this.cache = cache;
        this.record = record;
    }

    @Override
    public final void run() {
        final int step = this.step;
        final SanitizedRecord record = this.record;
        final QrzCache cache = this.cache;
        switch (step) {
            case 0:
                try {
                    cache.writer.submit(new CacheWriteTask(cache, record, 1));
                }
                catch (RuntimeException | LinkageError e) {
                    QrzCache.log(cache.logger, "QRZ|event=CACHE_WRITE_FAILED|call=" + record.call + "|error=" + e.getClass().getSimpleName());
                }
                return;
            default: {
                final AppSupport store = cache.store;
                AdifLotwUtils.runInTransaction((QrzCacheDatabase_Impl) cache.database, false, true, new SwitchDispatcher(21, store, record));
                cache.onWriteFinished();
                return;
            }
        }
    }
}
