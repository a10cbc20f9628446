/*
 * Transmits a CQ call in one FT slot. run() takes the transmit lock and checks that the TX window
 * selection and audio offset are unchanged. It then asks the runtime for the USB transmit device
 * and hands over a fresh task holding the same fields. Through apply(), that task checks that the
 * transmit worker is still running and that keying is not too late in the slot. It then keys the
 * radio, records the slot, notifies the UI, starts audio playback, and puts the playback result in
 * the shared sentRef. Each failure is raised as an exception rather than returned.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

public final class CqTransmitTask implements ThrowingFunction, RadioBaseTaskRunner {
    public final OperatorPanel hub;
    public final UsbDevice usbDevice;
    public final ReleaseToken dialog;
    public final SlotWindow txMode;
    public final FtMode slot;
    public final String callsign;
    public final int offsetHz;
    public final OperatorId window;
    public final long slotStart;
    /**
     * Shared with the caller, who reads the playback result that apply() stores here.
     */
    public final AtomicReference sentRef;
    public final long lateCutoff;
    public final CacheKey3 progress;

    /**
     * Both constructors set the same twelve fields and differ only in parameter order.
     */
    public CqTransmitTask(OperatorPanel hub, FtMode slot, long slotStart, ReleaseToken dialog, SlotWindow txMode, String callsign, int offsetHz, OperatorId window, CacheKey3 progress, long lateCutoff, AtomicReference sentRef, UsbDevice usbDevice) {
        this.hub = hub;
        this.slot = slot;
        this.slotStart = slotStart;
        this.dialog = dialog;
        this.txMode = txMode;
        this.callsign = callsign;
        this.offsetHz = offsetHz;
        this.window = window;
        this.progress = progress;
        this.lateCutoff = lateCutoff;
        this.sentRef = sentRef;
        this.usbDevice = usbDevice;
    }


    @Override
    public Object apply(RuntimeServiceHub hub1) throws IOException, InterruptedException {
        OperatorPanel hub = this.hub;
        FtMode slot = this.slot;
        long slotStart = this.slotStart;
        ReleaseToken dialog = this.dialog;
        SlotWindow txMode = this.txMode;
        String callsign = this.callsign;
        int offsetHz = this.offsetHz;
        OperatorId window = this.window;
        CacheKey3 progress = this.progress;
        long lateCutoff = this.lateCutoff;
        AtomicReference sentRef = this.sentRef;
        UsbDevice usbDevice = this.usbDevice;
        long hardLateStartCutoffMillis;
        long usefulLateStartCutoffMillis;
        // A cancelled worker stops the task before the radio is keyed, and the worker's cancel
        // reason goes into the message.
        if (!((TxCoordinator)hub.context).worker.running) {
            throw new InterruptedException("CQ canceled before PTT: " + ((TxCoordinator)hub.context).worker.cancelReason);
        }
        TxAudioHost audioHost = ((CqTransmitBridge)hub.txSession).host;
        MainActivityBridge bridge = (MainActivityBridge)audioHost.bridge;
        long keyMillis = bridge.nowMillis();
        // Keying must come before both cutoffs. For a 15000 ms period the hard cutoff is slotStart
        // + 11250, because 15000 * 3 / 4 = 11250 with the multiplication done first. The useful
        // cutoff depends on the slot's half window, and whichever cutoff is earlier decides.
        usefulLateStartCutoffMillis = BelletoUtils.getSlotHalfWindow(slot) + slotStart;
        hardLateStartCutoffMillis = slotStart + slot.periodMillis * 3L / 4L;
        if (keyMillis > usefulLateStartCutoffMillis || keyMillis > hardLateStartCutoffMillis) {
            ((DiagnosticLog) audioHost.log).append("CQ TX blocked before CAT key: mode=" + slot.label + " slot=" + DateFormatters.formatLong(slotStart) + " now=" + DateFormatters.formatLong(keyMillis) + " usefulLateStartCutoff=" + DateFormatters.formatLong(usefulLateStartCutoffMillis) + " hardLateStartCutoff=" + DateFormatters.formatLong(hardLateStartCutoffMillis));
            // A late key is logged with all four times and then fails as an IOException subclass,
            // so nothing is transmitted in a slot that has already passed its useful start.
            throw new ChainedIOException("CQ useful late-start cutoff elapsed before CAT key");
        }
        // The radio is keyed through the controller with a guard built from the hub, offset,
        // window and progress. The returned label is also this method's result.
        String activeLabelTail = ((RadioOperatingController)hub.controller).runKeyed(hub1, dialog, txMode, "CQ TX ".concat(callsign), new ActionGuard(hub, offsetHz, window, progress));
        ((CqTransmitBridge)hub.txSession).host.recordTxSlot(slotStart, slot);
        CachedValue lastSlot = ((MainActivityBridge)((CqTransmitBridge)hub.txSession).host.bridge).activity.lastCqSlot;
        // Slot and timestamp are written under the holder's own lock so readers never see a slot
        // paired with another slot's start time.
        synchronized (lastSlot) {
            lastSlot.value = slot;
            lastSlot.timestamp = slotStart;
        }
        ((MainActivityBridge)((CqTransmitBridge)hub.txSession).host.bridge).notifyTxScheduled(slot, slotStart, 3, lateCutoff);
        ((MainActivityBridge)((CqTransmitBridge)hub.txSession).host.bridge).notifyCqStarted(callsign, slot, slotStart, offsetHz);
        CqTransmitBridge txSession = (CqTransmitBridge)hub.txSession;
        ((MainActivityBridge)txSession.host.bridge).post(new TxBridgeAction(txSession, 2));
        // Playback starts only after the slot is recorded and the UI is notified.
        sentRef.set(((CqTransmitBridge)hub.txSession).host.startPlayback(usbDevice, offsetHz));
        return activeLabelTail;
    }

    @Override
    public String run() throws InterruptedException, TxWindowChangedException, TxOffsetChangedException {
        try {
            OperatorPanel opChooser = this.hub;
            ReentrantLock operatorCreationLock = (ReentrantLock)((SessionAdapter)opChooser.txLock).target;
            // lockInterruptibly lets a cancelled thread leave while it waits. The finally block
            // unlocks only after the lock was taken.
            operatorCreationLock.lockInterruptibly();
            try {
                // These checks run under the lock, so a window or offset change made while waiting
                // for the lock still stops the transmission before PTT.
                if (opChooser.isSlotChanged(this.window, this.progress)) {
                    throw new TxWindowChangedException("TX window selection changed before PTT");
                }
                int currentOffset = ((CqTransmitBridge)opChooser.txSession).currentIndex();
                if (currentOffset != this.offsetHz) {
                    throw new TxOffsetChangedException("TX offset changed before PTT: " + this.offsetHz + " -> " + currentOffset + " Hz");
                }
                // A new task with the same fields is passed as the function to run with the
                // device, and the lock stays held until requestTransmitDevice returns.
                String string = ((RuntimeServiceHub)opChooser.runtime).requestTransmitDevice(this.usbDevice, new CqTransmitTask(opChooser, this.slot, this.slotStart, this.dialog, this.txMode, this.callsign, this.offsetHz, this.window, this.progress, this.lateCutoff, this.sentRef, this.usbDevice));
                return string;
            }finally {
                operatorCreationLock.unlock();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public CqTransmitTask(OperatorPanel hub, UsbDevice usbDevice, ReleaseToken dialog, SlotWindow txMode, FtMode slot, String callsign, int offsetHz, OperatorId window, long slotStart, AtomicReference sentRef, long lateCutoff, CacheKey3 progress) {
        this.hub = hub;
        this.usbDevice = usbDevice;
        this.dialog = dialog;
        this.txMode = txMode;
        this.slot = slot;
        this.callsign = callsign;
        this.offsetHz = offsetHz;
        this.window = window;
        this.slotStart = slotStart;
        this.sentRef = sentRef;
        this.lateCutoff = lateCutoff;
        this.progress = progress;
    }

    // Rethrows checked exceptions from the runtime without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
