/*
 * Polls the radio's meters in a loop, posts each reading to the UI, and tracks whether RF output
 * has been confirmed in state.state. Polling ends through TxWatchdog.runTxWatchdog for any of five
 * reasons: an SWR lock, no RF before the timeout, a non-finite SWR, SWR over the limit for
 * maxRetries samples in a row, or two read failures in a row while a check is enabled. It returns
 * without the watchdog when state.running clears or the thread is interrupted. All counters are
 * local, so each run starts from zero.
 */
package unnamed;

import java.util.Locale;

/** Polls transmit-time meters and enforces the TX watchdog limits. */
public final class TxMeterPoller implements Runnable {
    public final TxWatchdog monitor;
    public final LookupWorker state;
    /**
     * A reading counts against this limit only when its SWR is strictly greater than it.
     */
    public final double swrLimit;
    public final boolean checkRf;
    public final boolean checkCat;
    // The power/SWR monitor that DeferredAction kind 13 posts each reading to.
    public final PowerSwrMonitor context;

    public TxMeterPoller(
            TxWatchdog monitor,
            LookupWorker state,
            double swrLimit,
            boolean checkRf,
            boolean checkCat,
            PowerSwrMonitor context) {
        this.monitor = monitor;
        this.state = state;
        this.swrLimit = swrLimit;
        this.checkRf = checkRf;
        this.checkCat = checkCat;
        this.context = context;
    }

    @Override
    public final void run() {
        var monitor = this.monitor;
        var state = this.state;
        double limit = swrLimit;
        boolean verifyRf = checkRf;
        boolean verifyCat = checkCat;
        PowerSwrMonitor context = this.context;
        // checkCat affects the loop only through this flag, which decides whether repeated read
        // failures abort.
        boolean pollCat = verifyRf || verifyCat;
        int readErrors = 0;
        int rfQualified = 0;
        int swrOver = 0;
        while (state.running.get() && !Thread.currentThread().isInterrupted()) {
            Throwable failure;
            try {
                MeterReadings reading = context.fetchResult(state.buffer);
                // Checked again after the blocking read, so a stop that arrives during the read
                // returns without posting a reading.
                if (!state.running.get()) {
                    return;
                }
                // A successful read ends the streak of failed reads.
                readErrors = 0;
                // An SWR lock posts the reading with the current state before the watchdog runs,
                // then ends the loop.
                if (reading != null && Boolean.TRUE.equals(reading.swrLock)) {
                    int lockedState = state.state;
                    ((ActivityBinding) context.listener.activity.controllers.ui)
                            .post(new DeferredAction(context, reading, lockedState, 13));
                    TxWatchdog.runTxWatchdog(
                            state, context, "SWR protection lock reported by QMX", reading, limit);
                    return;
                }
                boolean finished = state.finished.get();
                boolean over = monitor.meetsThreshold(reading);
                // Meter states: 1 reset, 2 waiting for RF, 3 RF qualified.
                if (!finished) {
                    state.state = 1;
                    rfQualified = 0;
                    swrOver = 0;
                } else if (state.state != 3) {
                    if (over) {
                        rfQualified++;
                    } else {
                        rfQualified = 0;
                    }
                    // With maxAttempts 3, three over-threshold samples in a row qualify RF,
                    // and one sample under the threshold restarts the count.
                    if (rfQualified >= monitor.maxAttempts) {
                        state.state = 3;
                        state.appendLog("TX meter validity: RF qualified at " + reading.summary()
                                + " after " + rfQualified + " samples\n");
                    } else {
                        state.state = 2;
                    }
                }
                int currentState = state.state;
                // The UI is shown state 2 for a state-3 sample under the threshold, while
                // state.state itself stays 3.
                int nextState = currentState == 3 && !over ? 2 : currentState;
                if (currentState == 3 && over) {
                    state.offerBest(reading);
                }
                ((ActivityBinding) context.listener.activity.controllers.ui)
                        .post(new DeferredAction(context, reading, nextState, 13));
                // The RF timeout is measured from state.startedAt and applies only while waiting
                // for RF. For example, timeoutMillis 5000 gives "No RF output 5.0s after TX audio
                // started".
                if (verifyRf && currentState == 2) {
                    long now = Clock.now();
                    if (now - state.startedAt >= monitor.timeoutMillis) {
                        String reason =
                                String.format(
                                        Locale.US,
                                        "No RF output %.1fs after TX audio started",
                                        monitor.timeoutMillis / 1000.0);
                        TxWatchdog.runTxWatchdog(state, context, reason, reading, limit);
                        return;
                    }
                }
                boolean rfOn = reading != null && Boolean.TRUE.equals(reading.transmitting);
                // A null SWR passes this check, and only NaN or an infinite value aborts.
                if ((finished || rfOn) && reading != null) {
                    Double swr = reading.swr;
                    if (swr != null && !Double.isFinite(swr)) {
                        TxWatchdog.runTxWatchdog(
                                state, context, "SWR reading invalid (non-finite)", reading, limit);
                        return;
                    }
                }
                // Counts consecutive over-limit samples, and any other sample resets the count.
                // For example, with limit 3.0 and maxRetries 2, readings of 3.2 then 3.5 abort
                // with "SWR 3.50 exceeded 3.0".
                if (currentState == 3
                        && over
                        && reading != null
                        && reading.swr != null
                        && Double.isFinite(reading.swr)
                        && reading.swr > limit) {
                    swrOver++;
                } else {
                    swrOver = 0;
                }
                if (swrOver >= monitor.maxRetries) {
                    TxWatchdog.runTxWatchdog(
                            state,
                            context,
                            String.format(Locale.US, "SWR %.2f exceeded %.1f", reading.swr, limit),
                            reading,
                            limit);
                    return;
                }
                // Only a complete, successful pass sleeps for the poll interval, while failed
                // reads wait cancelTimeoutMillis instead.
                Thread.sleep(monitor.pollIntervalMillis);
                continue;
            } catch (InterruptedException e) {
                break;
            } catch (Exception | LinkageError e) {
                failure = e;
            }
            // A failure that arrives after a stop is not counted or logged.
            if (!state.running.get() || Thread.currentThread().isInterrupted()) {
                break;
            }
            readErrors++;
            String message = TxWatchdog.describeError(failure);
            ImportTally log = state.buffer;
            long now = Clock.now();
            // lastSeen below zero means no error has been stamped yet, so offsets read like
            // "+120ms". failed counts every failure, but only the first 16 are kept as
            // entries.
            synchronized (log) {
                if (log.lastSeen < 0L) {
                    log.lastSeen = now;
                }
                log.failed++;
                if (log.entries.size() < 16) {
                    log.entries.add("+" + Math.max(0L, now - log.lastSeen) + "ms ERROR=" + ImportTally.truncateForDisplay(message));
                }
            }
            state.appendLog("TX meter read failed: " + message + "\n");
            // Two failures in a row end polling only when a check is enabled. Otherwise reads
            // retry every cancelTimeoutMillis with no limit.
            if (pollCat && readErrors >= 2) {
                // No reading is passed, because the failed read produced none.
                TxWatchdog.runTxWatchdog(state, context, "CAT meter polling failed during TX", null, limit);
                break;
            }
            try {
                Thread.sleep(monitor.cancelTimeoutMillis);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
