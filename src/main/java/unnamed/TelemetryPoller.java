/*
 * Each pass sends a DeviceCommand kind 0, built from request, to the USB device through the
 * controller's hub. It hands the MeterReadings to readingSink, logs the raw value under the
 * controller's mode label, then waits. stopped and failure are shared with the poller's creator:
 * stopped ends the loop, and failure receives the error that ended it.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Polls telemetry until stopped is set, lifecycle is stale, or the audio clock reaches the deadline.
 * Each reading is passed to the sink and logged.
 */
public final class TelemetryPoller implements Runnable {

    public final Geography controller;
    public final AtomicBoolean stopped;
    public final MeterReadingHandler lifecycle;
    public final long deadline;
    public final UsbDevice device;
    public final RadioSession4 request;
    public final MeterReadingHandler readingSink;
    public final AtomicReference failure;

    public TelemetryPoller(Geography controller, AtomicBoolean stopped, MeterReadingHandler lifecycle, long deadline, UsbDevice device, RadioSession4 request, MeterReadingHandler readingSink, AtomicReference failure) {
        this.controller = controller;
        this.stopped = stopped;
        this.lifecycle = lifecycle;
        this.deadline = deadline;
        this.device = device;
        this.request = request;
        this.readingSink = readingSink;
        this.failure = failure;
    }

    @Override
    public final void run() {
        RadioAudioDevice ptt = (RadioAudioDevice) controller.audioOrDxcc;
        while (!stopped.get() && !lifecycle.isStale() && ptt.getLatency() < this.deadline) {
            try {
                final MeterReadings reading = (MeterReadings) ((RuntimeServiceHub) controller.hubOrUsAreas).requestDevice(
                        device,
                    new DeviceCommand(request, 0)
                );
                readingSink.onReading(reading);
                ptt.logMessage(controller.modeLabel() + "|event=TELEMETRY|raw=" + reading.raw);
                long remaining = deadline - ptt.getLatency();
                // The wait is the smaller of 250 ms and the time left. With a deadline of 1000 and
                // a reading of 900 it sleeps 100; with a reading of 500 it sleeps 250.
                if (remaining > 0 && !stopped.get()) Thread.sleep(Math.min(250, remaining));
            } catch (InterruptedException error) {
                // An interrupt restores the thread's interrupt flag and ends polling without
                // recording a failure.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception | LinkageError error) {
                // Keep only the first failure.
                if (!stopped.get() && !lifecycle.isStale()) {
                    // Errors after a stop, or once lifecycle is stale, are not recorded. The loop
                    // tries to set failure only while it is still null, so an error already stored
                    // there stays.
                    do {} while (!failure.compareAndSet(null, error) && failure.get() == null);
                }
                break;
            }
        }
    }
}
