package unnamed;

/**
 * One Tune or Auto Tune run of a TuneWorkflow, on the workflow's executor. The workflow's Tune
 * controller keys the radio at the frequency and polls its meter; every reading goes through a
 * MeterReadingHandler, which moves the workflow from starting (5) to tuning (6) and publishes the
 * reading. The run may last as long as the transmitter reservation it was started under. Whatever
 * the outcome, the reservation is handed back and the workflow ends in state 8 (done) or 9
 * (failed) with its message.
 */
public final class TuneTask implements Runnable {
    public final TuneWorkflow workflow;
    public final Band band;
    public final long frequencyHz;
    public final long dialFrequencyHz;
    public final FtMode mode;
    public final ReleaseToken reservation;

    public TuneTask(TuneWorkflow workflow, Band band, long frequencyHz, long dialFrequencyHz, FtMode mode,
            ReleaseToken reservation) {
        this.workflow = workflow;
        this.band = band;
        this.frequencyHz = frequencyHz;
        this.dialFrequencyHz = dialFrequencyHz;
        this.mode = mode;
        this.reservation = reservation;
    }

    @Override
    public void run() {
        TuneWorkflow w = workflow;
        String message;
        boolean failed;
        MeterReadings finalReading = null;
        try {
            if (frequencyHz <= 0) {
                throw new IllegalStateException(EnumCodes.scanModeLabel(w.workflowType).concat(" frequency is unavailable."));
            }
            // The tune ends by the reservation's end, on the clock the device reads (getLatency).
            MeterReadingHandler meter = new MeterReadingHandler(w);
            PinnedDxccTable outcome = w.usbController.tune(band, frequencyHz, reservation.endMillis, meter, meter);
            // Status 2 is a tune whose return to receive was confirmed; describeResult reports
            // any other status as a stop.
            SweepResult result = new SweepResult(outcome.maxKeyLength, outcome.extra, null);
            message = TuneWorkflow.describeResult(w.workflowType, result);
            finalReading = (MeterReadings) outcome.extra;
            failed = false;
        } catch (Exception | LinkageError failure) {
            message = EnumCodes.scanModeLabel(w.workflowType) + " failed: " + TuneWorkflow.describeError(failure);
            failed = true;
        }
        try {
            w.radio.cancel(reservation);
        } catch (RuntimeException | LinkageError ignored) {
            // The reservation ends on its own at endMillis.
        }
        synchronized (w) {
            w.task = null;
            w.stopRequested = false;
            w.state = failed ? 9 : 8;
            w.statusMessage = message;
            // A completed run's result is the final transmitting reading its message reports,
            // not the receive reading that ended the polling.
            if (!failed) {
                w.result = finalReading;
            }
        }
        try {
            w.ui.logMessage(message);
        } catch (RuntimeException | LinkageError ignored) {
        }
        w.notifyUi();
    }
}
