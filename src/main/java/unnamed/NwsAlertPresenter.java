/*
 * Drives NWS alert refreshes for one listener. setListener bumps the generation, pushes the
 * current state and calls scheduleRefresh. scheduleRefresh checks connectivity, marks the
 * presenter as refreshing and submits a BackgroundTask2 carrying that generation to a one-thread
 * executor. Every state change reaches the listener through presentAlert as a LoadOutcome of
 * result, refreshing flag and status text. reset and close bump the generation and clear the
 * state, and close also shuts the executor down.
 */
package unnamed;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class NwsAlertPresenter implements AutoCloseable {
    public final NetworkGateway scheduler;
    public final AlertSchedulerWrapper wrapper;
    public final ConditionSupplier connectivityProvider;
    public final ThreadPoolExecutor executor;
    public final ActionConsumer3 errorSink;
    public DispatchingConsumer3 listener;
    public long generation;
    public String statusMessage;
    public boolean refreshing;
    public NwsAlertSet result;
    public boolean closed;
    public long lastCheckTime;

    public NwsAlertPresenter(ConditionSupplier connectivityProvider, AlertScheduler alertScheduler, ActionConsumer3 errorSink) {
        NetworkGateway networkGateway = new NetworkGateway(13);
        AlertSchedulerWrapper schedulerWrapper = new AlertSchedulerWrapper(alertScheduler);
        NamedThreadFactory namedThreadFactory = new NamedThreadFactory(9);
        ArrayBlockingQueue arrayBlockingQueue = new ArrayBlockingQueue(1);
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        // Single worker with a one-slot queue; extra refreshes are rejected.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, timeUnit, arrayBlockingQueue, namedThreadFactory);


        this.statusMessage = "";
        this.scheduler = networkGateway;
        this.connectivityProvider = connectivityProvider;
        this.wrapper = schedulerWrapper;
        this.executor = executor;
        this.errorSink = errorSink;
    }

    @Override
    public final void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.reset();
        // Runs after reset has cleared the queue, and interrupts a worker that is still running.
        this.executor.shutdownNow();
    }

    public final void reset() {
        // Advancing the generation makes any task captured under an earlier value stale.
        this.generation += 1L;
        this.listener = null;
        this.refreshing = false;
        this.result = null;
        this.statusMessage = "";
        this.lastCheckTime = 0L;
        // Drops a queued refresh that has not started yet.
        this.executor.getQueue().clear();
    }

    public final void setListener(DispatchingConsumer3 listUpdateReceiver) {
        if (this.closed) {
            return;
        }
        this.generation += 1L;
        this.listener = listUpdateReceiver;
        this.presentAlert();
        this.scheduleRefresh();
    }

    public final void presentAlert() {
        DispatchingConsumer3 listener = this.listener;
        if (listener == null) {
            return;
        }
        try {
            listener.accept(new LoadOutcome(this.result, this.refreshing, this.statusMessage));
        } catch (RuntimeException | LinkageError exception) {
            try {
                String message = "NWS alert presentation failed: " + exception;
                this.errorSink.accept(message);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    public final void scheduleRefresh() {
        // The refreshing guard stops a second submission while one is in flight.
        if (this.closed || this.listener == null || refreshing) {
            return;
        }

        this.lastCheckTime = Clocks.NOW.getAsLong();
        // The previous result is cleared before the check, so the listener sees an empty state
        // while the check runs.
        this.result = null;
        this.statusMessage = "";

        try {
            // Any runtime failure here, including a failed cast of the delegate, is reported as
            // "Connectivity unavailable".
            if (!((ConnectivityMonitor) this.connectivityProvider.delegate).isOnline()) {
                this.statusMessage = "Internet unavailable";
                this.presentAlert();
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
            this.statusMessage = "Connectivity unavailable";
            this.presentAlert();
            return;
        }

        // Published before submission, so the listener shows progress before the worker starts.
        this.refreshing = true;
        this.presentAlert();

        // Lets the background task detect that it has been superseded.
        long currentGen = this.generation;


        try {
            this.executor.execute(new BackgroundTask2(this, currentGen, 4));
        } catch (RuntimeException | LinkageError exception) {
            this.refreshing = false;
            this.statusMessage = "Alert refresh unavailable";
            this.presentAlert();
        }
    }
}
