/*
 * Runs one background thread per transmit that repeatedly samples rig telemetry through a Host and
 * tracks whether RF output has qualified since audio started. It records the peak and aborts when
 * RF never appears, when SWR stays high, or when sampling throws twice in a row. start builds a
 * Session and, when supported, launches the worker; callers then call markAudioStarted when
 * waveform audio begins and close when the interval ends. Atomic and volatile fields carry
 * polling, audio start and reading state between the threads, and the transcript is guarded by its
 * own lock.
 */
package app.belleto.app;

import android.os.SystemClock;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

/** Polls rig meters for the lifetime of the transmit interval. */
final class TxMeterMonitor {
    /**
     * A sample counts as RF output when hasRfPower accepts it against this wattage; the percent
     * threshold below is always passed unchanged.
     */
    static final double DEFAULT_MINIMUM_VALID_RF_POWER_WATTS = 0.25;
    static final double DEFAULT_MINIMUM_VALID_RF_POWER_PERCENT = 1.0;
    /**
     * Number of consecutive powered samples after audio start needed to reach VALID.
     */
    static final int DEFAULT_RF_VALID_SAMPLES = 2;
    /**
     * Number of consecutive over-threshold SWR samples that triggers an abort.
     */
    static final int DEFAULT_HIGH_SWR_SAMPLES = 2;
    /**
     * Time allowed after audio start for RF to qualify before the No RF output abort.
     */
    static final long DEFAULT_RF_QUALIFICATION_TIMEOUT_MILLIS = 1_500L;

    /**
     * Polling moves the state from WAITING_FOR_AUDIO to WAITING_FOR_RF to VALID; once VALID it is
     * never lowered, because audioStarted stays true.
     */
    enum ReadingState {
        /** Waveform audio has not started yet. */
        WAITING_FOR_AUDIO,
        /** Audio has started, but RF output has not qualified yet. */
        WAITING_FOR_RF,
        /** Enough RF samples have qualified since waveform audio start. */
        VALID
    }

    /** Platform-independent poll/abort interaction. */
    interface Host {
        /**
         * Called on the worker thread once per poll with the session's Cat telemetry. Any
         * exception counts as a read failure, and a null result is treated as having no RF power.
         */
        RadioTxTelemetry sample(TemporaryTxTelemetry.Cat cat) throws Exception;
        /**
         * Called after every successful sample with the display state, which can differ from the
         * stored state.
         */
        void update(RadioTxTelemetry telemetry, ReadingState readingState);
        /** Returns the radio to receive after an abort. */
        void abortToReceive(String reason, RadioTxTelemetry latest, double swrLimit, ReadingState readingState)
                throws Exception;

        /** Cancels generated audio. */
        default void cancelTransmit(String reason) {
        }
    }

    private final long pollIntervalMillis;
    private final long failureRetryMillis;
    private final LongSupplier elapsedMillis;
    private final double minimumValidRfPowerWatts;
    private final int rfValidSamplesRequired;
    private final int highSwrSamplesRequired;
    private final long rfQualificationTimeoutMillis;

    TxMeterMonitor(long pollIntervalMillis) {
        this(pollIntervalMillis, 500L, () -> SystemClock.elapsedRealtime());
    }

    TxMeterMonitor(long pollIntervalMillis, long failureRetryMillis) {
        this(pollIntervalMillis, failureRetryMillis, () -> SystemClock.elapsedRealtime());
    }

    TxMeterMonitor(long pollIntervalMillis, long failureRetryMillis, LongSupplier elapsedMillis) {
        this(
                pollIntervalMillis,
                failureRetryMillis,
                elapsedMillis,
                DEFAULT_MINIMUM_VALID_RF_POWER_WATTS,
                DEFAULT_RF_VALID_SAMPLES,
                DEFAULT_HIGH_SWR_SAMPLES,
                DEFAULT_RF_QUALIFICATION_TIMEOUT_MILLIS);
    }

    /**
     * Each setting is clamped to a floor, so a zero or negative argument still gives a positive
     * sleep, a positive timeout and at least one required sample. Example: a poll interval of 0
     * becomes 1 ms, and minimum watts of 0 becomes 0.01.
     */
    TxMeterMonitor(long pollIntervalMillis, long failureRetryMillis, LongSupplier elapsedMillis,
            double minimumValidRfPowerWatts,
            int rfValidSamplesRequired, int highSwrSamplesRequired, long rfQualificationTimeoutMillis) {
        this.pollIntervalMillis = Math.max(1L, pollIntervalMillis);
        this.failureRetryMillis = Math.max(1L, failureRetryMillis);
        this.elapsedMillis = elapsedMillis;
        this.minimumValidRfPowerWatts = Math.max(0.01, minimumValidRfPowerWatts);
        this.rfValidSamplesRequired = Math.max(1, rfValidSamplesRequired);
        this.highSwrSamplesRequired = Math.max(1, highSwrSamplesRequired);
        this.rfQualificationTimeoutMillis = Math.max(1L, rfQualificationTimeoutMillis);
    }

    /**
     * An unsupported session never gets a thread and polling stays false, so close returns at once
     * and summary holds only the unavailable line. polling is set and the thread recorded before
     * start, so the loop's first check passes and close can find the worker.
     */
    Session start(boolean supported, String radioLabel, double swrAbortThreshold, Host host) {
        Session session = new Session(elapsedMillis);
        if (!supported) {
            session.append("TX CAT monitoring: unavailable on " + radioLabel + "\n");
            return session;
        }
        session.append("TX CAT monitoring: armed for transmit interval\n");
        session.polling.set(true);
        Thread worker = new Thread(
                () -> poll(session, swrAbortThreshold, host), "tx-meter-poll");
        session.thread = worker;
        worker.start();
        return session;
    }

    private void poll(Session session, double swrAbortThreshold, Host host) {
        int consecutiveFailures = 0;
        int rfValidSamples = 0;
        int highSwrSamples = 0;
        while (session.polling.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // Sampling may block, so polling is checked again afterwards; a close during
                // sampling then discards the result without calling update or abort.
                RadioTxTelemetry telemetry = host.sample(session.telemetry);
                if (!session.polling.get()) {
                    return;
                }
                // Any successful sample ends the failure streak, so only back-to-back exceptions
                // reach the abort below.
                consecutiveFailures = 0;
                boolean audioStarted = session.audioStarted.get();
                boolean validPower = hasValidRfPower(telemetry);
                // Until audio starts, both streaks reset, so RF seen before audio never counts
                // toward qualification.
                if (!audioStarted) {
                    rfValidSamples = 0;
                    highSwrSamples = 0;
                    session.readingState = ReadingState.WAITING_FOR_AUDIO;
                } else if (session.readingState != ReadingState.VALID) {
                    // Qualification needs an unbroken run of powered samples. Example with 2
                    // required: valid, invalid, valid, valid counts 1, 0, 1, 2, and the state
                    // becomes VALID on the fourth sample.
                    rfValidSamples = validPower ? rfValidSamples + 1 : 0;
                    if (rfValidSamples >= rfValidSamplesRequired) {
                        session.readingState = ReadingState.VALID;
                        session.append("TX meter validity: RF qualified at "
                                + telemetry.powerText() + " after " + rfValidSamples + " samples\n");
                    } else {
                        session.readingState = ReadingState.WAITING_FOR_RF;
                    }
                }
                ReadingState state = session.readingState;
                // A qualified session that reads a sample without power reports WAITING_FOR_RF to
                // the host but keeps VALID stored.
                ReadingState displayState = state == ReadingState.VALID && !validPower
                        ? ReadingState.WAITING_FOR_RF : state;
                // The peak is taken only from qualified samples that carry power.
                if (state == ReadingState.VALID && validPower) {
                    session.updatePeak(telemetry);
                }
                host.update(telemetry, displayState);

                // The timeout is checked only after a successful sample, so a retry sleep can
                // delay it. Example: timeout 1500, audio at 10000 and a sample at 11600 gives 1600
                // >= 1500 and the reason "No RF output 1.5s after TX audio started". This is the
                // prefix that TxFilterRiskPolicy.likelyFilterRejection tests.
                if (state == ReadingState.WAITING_FOR_RF
                        && session.audioStartedAtMillis != -1L
                        && elapsedMillis.getAsLong() - session.audioStartedAtMillis
                        >= rfQualificationTimeoutMillis) {
                    String reason = String.format(Locale.US,
                            "No RF output %.1fs after TX audio started",
                            rfQualificationTimeoutMillis / 1_000d);
                    abort(session, host, reason, telemetry, swrAbortThreshold);
                    return;
                }

                // A sample counts as high SWR only when qualified, powered, with a finite SWR
                // strictly above the threshold; any other sample resets the streak. Example:
                // threshold 3.0 with 2 required, readings 3.2 then 3.4 abort with "SWR 3.40
                // exceeded 3.0".
                boolean highSwr = state == ReadingState.VALID
                        && validPower
                        && telemetry != null
                        && telemetry.swr != null
                        && Double.isFinite(telemetry.swr)
                        && telemetry.swr > swrAbortThreshold;
                highSwrSamples = highSwr ? highSwrSamples + 1 : 0;
                if (highSwrSamples >= highSwrSamplesRequired) {
                    String reason = String.format(
                            Locale.US, "SWR %.2f exceeded %.1f",
                            telemetry.swr, swrAbortThreshold);
                    abort(session, host, reason, telemetry, swrAbortThreshold);
                    return;
                }
                Thread.sleep(pollIntervalMillis);
            } catch (InterruptedException interrupted) {
                return;
            } catch (Exception ex) {
                consecutiveFailures++;
                session.telemetry.failure(elapsedMillis.getAsLong(), ex.getMessage());
                session.append("TX meter read failed: " + ex.getMessage() + "\n");
                if (consecutiveFailures >= 2) {
                    abort(session, host, "CAT meter polling failed during TX", null, swrAbortThreshold);
                    return;
                }
                try {
                    Thread.sleep(failureRetryMillis);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    /**
     * Null telemetry is never valid; the percent threshold is always the 1.0 default.
     */
    private boolean hasValidRfPower(RadioTxTelemetry telemetry) {
        return telemetry != null
                && telemetry.hasRfPower(
                minimumValidRfPowerWatts, DEFAULT_MINIMUM_VALID_RF_POWER_PERCENT);
    }

    /**
     * The reason is recorded first, so it appears in the summary even if a host call fails. Then
     * audio is cancelled and the radio sent to receive; each host failure is only logged, so the
     * second call still runs. polling is cleared only after both calls.
     */
    private static void abort(
            Session session,
            Host host,
            String reason,
            RadioTxTelemetry telemetry,
            double swrAbortThreshold) {
        session.abort(reason);
        try {
            host.cancelTransmit(reason);
        } catch (RuntimeException iox) {
            session.append("TX watchdog audio cancel failed: " + iox.getMessage() + "\n");
        }
        try {
            host.abortToReceive(reason, telemetry, swrAbortThreshold, session.readingState);
        } catch (Exception iox) {
            session.append("TX watchdog RX failed: " + iox.getMessage() + "\n");
        }
        session.polling.set(false);
    }

    /**
     * Shared by the caller and the worker thread; being AutoCloseable, it can end polling from a
     * try-with-resources block.
     */
    static final class Session implements AutoCloseable {
        private final LongSupplier elapsedMillis;
        private final AtomicBoolean polling = new AtomicBoolean();
        /**
         * Holds the qualified sample with the highest powerRank so far.
         */
        private final AtomicReference<RadioTxTelemetry> peak = new AtomicReference<>();
        private final AtomicReference<String> abortReason = new AtomicReference<>();
        /**
         * Guarded by synchronizing on itself in append and summary.
         */
        private final StringBuilder transcript = new StringBuilder();
        private final AtomicBoolean audioStarted = new AtomicBoolean();
        private volatile Thread thread;
        /**
         * -1 means audio has not started; markAudioStarted sets it once.
         */
        private volatile long audioStartedAtMillis = -1L;
        private volatile ReadingState readingState = ReadingState.WAITING_FOR_AUDIO;
        private final TemporaryTxTelemetry.Cat telemetry = new TemporaryTxTelemetry.Cat();

        Session(LongSupplier elapsedMillis) {
            this.elapsedMillis = elapsedMillis;
        }

        /**
         * compareAndSet lets only the first call record the time, change the state and log; later
         * calls do nothing.
         */
        void markAudioStarted() {
            if (audioStarted.compareAndSet(false, true)) {
                audioStartedAtMillis = elapsedMillis.getAsLong();
                readingState = ReadingState.WAITING_FOR_RF;
                append("TX meter validity: waveform audio started; waiting for RF\n");
            }
        }

        ReadingState readingState() {
            return readingState;
        }

        /**
         * Null or blank reasons are ignored and the stored reason is trimmed. Only the first one
         * is kept, so abort("SWR ...") then abort("No RF ...") keeps the SWR reason.
         */
        void abort(String reason) {
            if (reason != null && !reason.trim().isEmpty()) {
                abortReason.compareAndSet(null, reason.trim());
            }
        }

        String abortReason() {
            return abortReason.get();
        }

        RadioTxTelemetry peak() {
            return peak.get();
        }

        /**
         * Copies the transcript under its lock, so it can be called while the worker is still
         * appending. Without a peak it prints "none captured"; the CAT line appears only when
         * non-empty, and the watchdog line only after an abort.
         */
        String summary() {
            StringBuilder result = new StringBuilder();
            synchronized (transcript) {
                result.append(transcript);
            }
            RadioTxTelemetry telemetryPeak = peak();
            result.append("TX meter peak: ").append(telemetryPeak == null
                    ? "none captured" : telemetryPeak.displayText()).append('\n');
            String catSummary = telemetry.summary();
            if (!catSummary.isEmpty()) result.append(catSummary).append('\n');
            if (abortReason() != null) {
                result.append("TX watchdog: ").append(abortReason()).append('\n');
            }
            return result.toString();
        }

        /**
         * Clears polling, interrupts the worker and waits at most 500 ms, so the worker may still
         * be running on return. If the caller is interrupted while joining, its interrupt flag is
         * restored.
         */
        @Override
        public void close() {
            polling.set(false);
            Thread worker = thread;
            if (worker == null) {
                return;
            }
            worker.interrupt();
            try {
                worker.join(500L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }

        private void append(String text) {
            synchronized (transcript) {
                transcript.append(text);
            }
        }

        /**
         * Samples with a negative rank are skipped, and ties keep the earlier sample. If another
         * thread changed peak between the read and the compareAndSet, the loop rereads and
         * compares again.
         */
        private void updatePeak(RadioTxTelemetry telemetry) {
            if (telemetry == null || telemetry.powerRank() < 0) {
                return;
            }
            RadioTxTelemetry current;
            do {
                current = peak.get();
                if (current != null && telemetry.powerRank() <= current.powerRank()) {
                    return;
                }
            } while (!peak.compareAndSet(current, telemetry));
        }
    }
}
