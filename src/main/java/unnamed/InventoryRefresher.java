package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs the radio screen's USB and audio inventory scans off the main thread and hands each result
 * to the presenter on the main thread (UiUpdate kind 19). At most one scan is in flight: a request
 * while one runs only marks a rerun. A forced request bumps the generation, so a scan started
 * before it is dropped and done again; closing bumps it too, so nothing is shown after close.
 */
public final class InventoryRefresher implements AutoCloseable {
    public final RadioDeviceController presenter;
    public final ExecutorService executor;
    public final Handler mainHandler;
    public boolean closed;
    public boolean scheduled;
    public boolean dirty;
    public boolean rerun;
    public long generation;

    public InventoryRefresher(RadioDeviceController presenter) {
        this.presenter = presenter;
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "radio-inventory");
            thread.setDaemon(true);
            return thread;
        });
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /** Asks for a scan; force also makes the presenter redraw everything once it arrives. */
    public synchronized void requestRefresh(boolean force) {
        if (closed) {
            return;
        }
        if (force) {
            dirty = true;
            generation++;
        }
        rerun = true;
        if (!scheduled) {
            scheduled = true;
            submitScan();
        }
    }

    /** Starts the next pass; called with the scheduled mark still set. */
    public synchronized void finishRefresh() {
        if (closed) {
            scheduled = false;
            return;
        }
        submitScan();
    }

    private void submitScan() {
        try {
            executor.execute(this::scan);
        } catch (RejectedExecutionException e) {
            scheduled = false;
        }
    }

    private void scan() {
        long scanGeneration;
        synchronized (this) {
            if (closed) {
                scheduled = false;
                return;
            }
            rerun = false;
            scanGeneration = generation;
        }
        ActionContext report;
        try {
            report = presenter.buildInventory();
        } catch (RuntimeException | LinkageError error) {
            Log3.error("Radio inventory scan failed.", error);
            synchronized (this) {
                scheduled = false;
            }
            return;
        }
        mainHandler.post(new UiUpdate(this, report, scanGeneration, 19));
    }

    @Override
    public synchronized void close() {
        closed = true;
        generation++;
        executor.shutdownNow();
    }
}
