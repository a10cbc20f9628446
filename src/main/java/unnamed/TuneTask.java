package unnamed;

import android.hardware.usb.UsbDevice;

/**
 * One Tune or Auto Tune run of a TuneWorkflow, on the workflow's executor. It opens the radio's
 * tuning session for the band on the USB CAT worker, publishes each meter reading while the radio
 * keys its tuner, and ends when the radio drops back to receive, when a stop is requested or when
 * the transmitter reservation runs out. Closing the session restores the radio; the reservation
 * is handed back in every case, and the workflow ends in state 8 (done) or 9 (failed).
 */
public final class TuneTask implements Runnable {
    // Pause between meter polls; the meter dialog samples at about this rate.
    private static final long POLL_INTERVAL_MS = 250L;

    public final TuneWorkflow workflow;
    public final Band band;
    public final long frequencyHz;
    public final long maxFrequencyHz;
    public final FtMode mode;
    public final ReleaseToken reservation;

    public TuneTask(TuneWorkflow workflow, Band band, long frequencyHz, long maxFrequencyHz, FtMode mode,
            ReleaseToken reservation) {
        this.workflow = workflow;
        this.band = band;
        this.frequencyHz = frequencyHz;
        this.maxFrequencyHz = maxFrequencyHz;
        this.mode = mode;
        this.reservation = reservation;
    }

    @Override
    public void run() {
        TuneWorkflow w = workflow;
        String label = EnumCodes.scanModeLabel(w.workflowType);
        SweepResult result;
        try {
            if (frequencyHz <= 0) {
                throw new IllegalStateException(label.concat(" frequency is unavailable."));
            }
            synchronized (w) {
                if (w.stopRequested || w.closing) {
                    result = new SweepResult(1, null, label.concat(" stopped before keying."));
                    finish(result, false);
                    return;
                }
                w.state = 6;
                w.statusMessage = label.concat(" in progress…");
            }
            w.notifyUi();
            UsbDevice device = ((RadioAudioDevice) w.usbController.deviceSource).getDevice();
            MeterReadings last = (MeterReadings) ((UsbExecutor) w.usbController.usbExecutor)
                    .callWithDevice(device, this::tuneOnDevice);
            boolean stopped;
            synchronized (w) {
                stopped = w.stopRequested;
            }
            // Status 2 is a completed run; describeResult reports anything else as a stop.
            result = new SweepResult(stopped ? 1 : 2, last, null);
            finish(result, false);
        } catch (Exception | LinkageError failure) {
            result = new SweepResult(3, null, TuneWorkflow.describeError(failure));
            finish(result, true);
        }
    }

    /**
     * Runs on the CAT worker: opens the tuning session, polls the meter until the radio stops
     * transmitting after it started, or until a stop or the end of the reservation, and closes the
     * session, which restores the radio's frequency, mode and power.
     */
    private Object tuneOnDevice(RuntimeServiceHub services) throws java.io.IOException, InterruptedException {
        TuneWorkflow w = workflow;
        RadioSession4 session = (RadioSession4) new SafetyRestoreCall(w.usbController, band, 0).apply(services);
        MeterReadings last = null;
        try (session) {
            boolean keyed = false;
            while (true) {
                synchronized (w) {
                    if (w.stopRequested || w.closing) {
                        break;
                    }
                }
                if (w.clock.getAsLong() >= reservation.endMillis) {
                    break;
                }
                MeterReadings reading = session.readStatus();
                if (reading != null) {
                    last = reading;
                    publish(reading);
                    if (Boolean.TRUE.equals(reading.transmitting)) {
                        keyed = true;
                    } else if (keyed && Boolean.FALSE.equals(reading.transmitting)) {
                        // The tuner has finished its cycle and the radio is back on receive.
                        break;
                    }
                }
                Thread.sleep(POLL_INTERVAL_MS);
            }
            session.onTuneComplete();
        }
        return last;
    }

    private void publish(MeterReadings reading) {
        TuneWorkflow w = workflow;
        synchronized (w) {
            w.result = reading;
            w.progressStep++;
        }
        w.notifyUi();
    }

    private void finish(SweepResult result, boolean failed) {
        TuneWorkflow w = workflow;
        try {
            w.radio.cancel(reservation);
        } catch (RuntimeException | LinkageError ignored) {
            // The reservation ends on its own at endMillis.
        }
        String message = failed
                ? EnumCodes.scanModeLabel(w.workflowType) + " failed: " + result.message
                : TuneWorkflow.describeResult(w.workflowType, result);
        synchronized (w) {
            w.task = null;
            w.stopRequested = false;
            w.state = failed ? 9 : 8;
            w.statusMessage = message;
        }
        try {
            w.ui.logMessage(message);
        } catch (RuntimeException | LinkageError ignored) {
        }
        w.notifyUi();
    }
}
