/*
 * Carries out one QSO transmission for a QsoTransmitter, from a thread or executor that runs it. A
 * shared AtomicBoolean lets only the first run of any task sharing it go ahead. That run clears
 * the owner's pendingCleanup if it still holds this task's expectedRef, calls transmitQso with the
 * captured arguments, and shows the returned status through qsoContext. If the transmission fails,
 * the failure is shown and auto CQ is started again.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class TransmitTask implements Runnable {
    public final QsoTransmitter owner;
    public final AtomicBoolean startedFlag;
    public final TaskRunner expectedRef;
    public final PreparedQso zoneConfig;
    public final TransmitState modeSource;
    public final ReleaseToken keyer;
    public final SlotWindow tuner;
    public final UsbDevice usbDevice;
    public final AudioDeviceInfo audioDevice;
    public final RfPowerAdjuster levelSource;
    public final QsoContact antennaSource;
    public final long startTime;
    public final long endTime;

    public TransmitTask(QsoTransmitter owner,
                 AtomicBoolean startedFlag,
                 TaskRunner expectedRef,
                 PreparedQso zoneConfig,
                 TransmitState modeSource,
                 ReleaseToken keyer,
                 SlotWindow tuner,
                 UsbDevice usbDevice,
                 AudioDeviceInfo audioDevice,
                 RfPowerAdjuster levelSource,
                 QsoContact antennaSource,
                 long startTime,
                 long endTime) {
        this.owner = owner;
        this.startedFlag = startedFlag;
        this.expectedRef = expectedRef;
        this.zoneConfig = zoneConfig;
        this.modeSource = modeSource;
        this.keyer = keyer;
        this.tuner = tuner;
        this.usbDevice = usbDevice;
        this.audioDevice = audioDevice;
        this.levelSource = levelSource;
        this.antennaSource = antennaSource;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public void run() {
        QsoTransmitter appSupport = owner;
        PreparedQso config = zoneConfig;
        TransmitState source = modeSource;
        ReleaseToken alias = keyer;
        SlotWindow target = tuner;
        UsbDevice device = usbDevice;
        AudioDeviceInfo codec = audioDevice;
        RfPowerAdjuster levels = levelSource;
        QsoContact desiredTone = antennaSource;
        // startTime and endTime go to transmitQso as its last two arguments, in that order.
        long expectedMonitorGen = startTime;
        long sentTone = endTime;
        // Any run that finds the flag already set returns at once, whether the other run came
        // first or runs at the same time.
        if (!startedFlag.compareAndSet(false, true))
            return;
        AtomicReference<Runnable> ref = appSupport.pendingCleanup;
        // Retries clearing the reference only while it still holds expectedRef, so a different
        // runnable stored in the meantime is left in place.
        do {
        } while (!ref.compareAndSet(expectedRef, null)
                && ref.get() == expectedRef);
        try {
            String status = appSupport.transmitQso(config, source, alias, target, device, codec, levels, desiredTone, expectedMonitorGen, sentTone);
            appSupport.qsoContext.showStatus(status);
        } catch (Exception | LinkageError t) {
            appSupport.qsoContext.showStatus("QSO transmit failed: " + t.getMessage());
            appSupport.qsoContext.startAutoCq();
        }
    }
}
