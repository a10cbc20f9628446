/*
 * Turns TX meter readings into RadioStatus snapshots for a listener and also carries the TX
 * watchdog's stop actions. update keeps the newest reading for republish only when its validity
 * counts as 3; a null reading clears all state and publishes an empty status. publish folds the
 * power percent into the shared meter's peak while holding the meter's lock, then builds the PWR
 * and SWR text, an SWR level and a summary line. snapshot is volatile so readers on other threads
 * see the last status published.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.Locale;

public final class PowerSwrMonitor {
    public final RadioSession rig;
    public final RuntimeServiceHub device;
    public final RadioOperatingController executor;
    public final AudioLevelSettings powerMeter;
    public final ReceiveHostAdapter listener;
    public final RemoteStatusHolder timer;
    public final SessionAdapter latest;
    public boolean active;
    public volatile boolean powerCapabilityAvailable;
    public volatile RadioStatus snapshot;

    public PowerSwrMonitor(RadioSession rig, RuntimeServiceHub device, RadioOperatingController executor, AudioLevelSettings powerMeter, ReceiveHostAdapter listener) {
        this.latest = new SessionAdapter();
        this.snapshot = RadioStatus.empty();
        // The four dependencies the monitor calls directly are required; listener is not checked.
        if (rig == null || device == null || executor == null || powerMeter == null) {
            RemoteDataLoader.throwIllegalMessage("TX telemetry dependencies are required.");
            throw null;
        }
        this.timer = new RemoteStatusHolder();
        this.rig = rig;
        this.device = device;
        this.executor = executor;
        this.powerMeter = powerMeter;
        this.listener = listener;
    }

    /**
     * One TX meter read from the radio over CAT, counted in log.total: the USB hub runs it on the
     * radio's CAT session at transmit priority, between the session's other commands. A failed
     * read throws; the TX meter poller then records the failure in the same log.
     */
    public final MeterReadings fetchResult(ImportTally log) throws IOException {
        synchronized (log) {
            // The count is incremented before the request, so a read that then throws is still
            // counted.
            log.total++;
        }
        return device.requestTransmitDevice(radioDevice(), radio -> radio.readRadioSnapshot());
    }

    /** The USB device of the radio that the operator chose. */
    private UsbDevice radioDevice() {
        return ((ActivityBinding) listener.activity.controllers.ui).getUsbDevice();
    }

    /** The TX watchdog's audio cancel: the running transmission is stopped as failed. */
    public final void recordEntry(String reason) {
        listener.activity.txCoordinator.stopTransmit("TX watchdog: " + reason, true);
    }

    /**
     * The TX watchdog's return to RX: the reading that tripped it is shown with its meter state,
     * the operator is told why, and the radio is moved back to RX.
     */
    public final void startActivation(String reason, MeterReadings reading, double swrLimit, int meterState)
            throws IOException {
        // A null reading skips the meter update, but the message and the return to RX still
        // happen.
        if (reading != null) {
            update(meterState, reading);
        }
        listener.logMessage(String.format(Locale.US, "TX watchdog stopped TX: %s (SWR limit %.1f)", reason, swrLimit));
        device.requestTransmitDevice(radioDevice(), radio -> executor.returnToRx(radio, "TX watchdog"));
    }

    public final void republish() {
        // As update stores it, the kept item always has count 3, so a republish shows a numeric
        // SWR.
        IndexedItem item = (IndexedItem) this.latest.value;
        if (item == null) {
            this.snapshot = RadioStatus.empty();
            this.listener.onStatusChanged(this.snapshot);
            return;
        }
        MeterReadings readings = item.item;
        this.publish(item.count, readings);
    }

    public final void update(int validity, MeterReadings readings) {
        SessionAdapter latest = this.latest;
        if (readings == null) {
            // Clearing also sets active to false, and later snapshots carry that value.
            this.active = false;
            latest.value = null;
            this.snapshot = RadioStatus.empty();
            this.listener.onStatusChanged(this.snapshot);
            return;
        }
        int effective;
        // Validity 0 is stored as if it were 3, but publish still receives the raw 0. Such a
        // reading is kept for republish, yet shown now with "SWR —" and validity=null.
        if (validity == 0) {
            effective = 3;
        } else {
            effective = validity;
        }
        IndexedItem item = new IndexedItem(readings, effective);
        if (effective == 3) {
            latest.value = item;
        }
        this.publish(validity, readings);
    }

    public final void publish(int kind, MeterReadings readings) {
        AudioLevelSettings meter = this.powerMeter;
        int showSwr;
        // Power is clamped to 0..100. With peak hold, a previous peak of 80 and a new 65 keep 80;
        // without it, 65 replaces it. Missing or non-finite power leaves the peak, time and stale
        // flag unchanged.
        synchronized (meter) {
            showSwr = 0;
            if (readings != null) {
                Double power = readings.powerPercent;
                if (power != null && Double.isFinite(power)) {
                    double max = Math.max(0.0, Math.min(100.0, readings.powerPercent));
                    if (meter.peakHold) {
                        Double previous = meter.peakPower;
                        if (previous != null) {
                            max = Math.max(previous, max);
                        }
                    }
                    meter.peakPower = max;
                    meter.updatedAt = Clock.source.getAsLong();
                    meter.stale = false;
                }
            }
        }
        String powerText = "PWR ".concat(readings.powerLabel());
        // Only kind 3 (VALID) shows a numeric SWR; every other kind shows a dash.
        if (kind == 3) {
            showSwr = 1;
        }
        String swrText;
        if (showSwr == 0) {
            swrText = "SWR \u2014";
        } else {
            Double swr = readings.swr;
            if (swr == null) {
                swrText = "SWR --.--";
            } else {
                swrText = String.format(Locale.US, "SWR %.2f", swr);
            }
        }
        int swrLevel = 4;
        if (showSwr != 0) {
            Double swr = readings.swr;
            if (swr != null && Double.isFinite(swr) && !(swr <= 0.0)) {
                // Level 4 means no usable SWR. Below 1.5 gives 1, 1.5 through 2.0 gives 2, and
                // above gives 3. For example, 1.8 and 2.0 give 2, while 2.01 gives 3.
                swrLevel = swr.doubleValue() < 1.5 ? 1 : swr.doubleValue() <= 2.0 ? 2 : 3;
            }
        }
        // The validity label maps 1 to WAITING_FOR_AUDIO, 2 to WAITING_FOR_RF and 3 to VALID; any
        // other kind prints "null".
        this.snapshot = new RadioStatus(true, this.active, readings, kind, powerText, swrText, swrLevel, new StringBuilder(powerText).append(" / ").append(swrText).append(" validity=").append(kind != 1 ? kind != 2 ? kind != 3 ? "null" : "VALID" : "WAITING_FOR_RF" : "WAITING_FOR_AUDIO").append(" raw=").append(readings.raw).toString());
        this.listener.onStatusChanged(this.snapshot);
    }
}
