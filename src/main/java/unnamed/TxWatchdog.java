/*
 * TxWatchdog holds fixed timing, retry and signal-threshold settings and judges whether a meter
 * reading counts as transmit power. runTxWatchdog records the action as the worker's result only
 * if none is set yet, and marks the worker stopped. It then calls recordEntry and startActivation
 * in that order, logging each failure instead of throwing, so the second call runs even when the
 * first fails.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class TxWatchdog {
    public final int maxAttempts;
    public final long pollIntervalMillis;
    public final long timeoutMillis;
    public final long cancelTimeoutMillis;
    public final double minSignalLevel;
    public final int maxRetries;
    public final ClockSupplier limiter;

    /**
     * Each Math.max(floor, constant) yields the constant: 250 ms poll, 500 ms cancel, 1500 ms
     * timeout, 0.25 level, 2 attempts and retries.
     */
    public TxWatchdog() {
        ClockSupplier clock = new ClockSupplier(1);
        pollIntervalMillis = Math.max(1L, 250L);
        cancelTimeoutMillis = Math.max(1L, 500L);
        limiter = clock;
        minSignalLevel = Math.max(0.01d, 0.25d);
        maxAttempts = Math.max(1, 2);
        maxRetries = Math.max(1, 2);
        timeoutMillis = Math.max(1L, 1500L);
    }

    /**
     * A finite power value decides alone, e.g. power 0.1 is false even with powerPercent 50;
     * powerPercent of at least 1.0 counts only when power is null or non-finite.
     */
    public final boolean meetsThreshold(MeterReadings values) {
        if (values == null) {
            return false;
        }
        Double signal = values.power;
        if (signal != null && Double.isFinite(signal.doubleValue())) {
            return signal.doubleValue() >= minSignalLevel;
        }
        Double raw = values.powerPercent;
        return raw != null && Double.isFinite(raw.doubleValue()) && raw.doubleValue() >= 1.0d;
    }

    public static void runTxWatchdog(
        LookupWorker worker,
        PowerSwrMonitor activity,
        String action,
        MeterReadings initialValues,
        double threshold) {
        // A blank action leaves the worker's result untouched.
        if (!action.trim().isEmpty()) {
            String deliveryToken = action.trim();
        // store the action unless one is already recorded
        while (!worker.result.compareAndSet(null,
                    deliveryToken)) {
            // The loop exits as soon as the set succeeds or a non-null result is already present,
            // so the first recorded action wins.
            if (worker.result.get() != null) {
                break;
            }
        }
        }
        worker.running.set(false);
        try {
            activity.recordEntry(action);
        } catch (RuntimeException | LinkageError ex) {
            worker.appendLog("TX watchdog audio cancel failed: "
                    + describeError(ex) + "\n");
        }
        try {
            activity.startActivation(action, initialValues, threshold, worker.state);
        } catch (Exception | LinkageError ex) {
            worker.appendLog("TX watchdog RX failed: "
                    + describeError(ex) + "\n");
        }
    }

    /**
     * Falls back to the class's simple name when the message is null or only whitespace.
     */
    public static String describeError(Throwable error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName()
                : message;
    }
}
