/*
 * Creates threads named "logbook-store" at priority 4 for a LogbookStore. Each new thread is
 * written into that store's worker field, so the field holds the most recently created one.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class LogbookThreadFactory implements ThreadFactory {
    public final LogbookStore owner;

    public LogbookThreadFactory(LogbookStore logbookStore) {
        this.owner = logbookStore;
    }

    @Override
    public final Thread newThread(Runnable r) {
        LogbookStore logbookStore = this.owner;
        Thread thread = new Thread(r, "logbook-store");
        thread.setPriority(4);
        logbookStore.worker = thread;
        return thread;
    }
}
