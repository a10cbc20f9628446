/*
 * Packs three objects and a kind code into one callback that several interfaces can invoke. Each
 * method casts first, second and third to the types it needs, so the creator must fill the slots
 * for the method that will actually be called; a mismatch throws ClassCastException. Only write
 * and call read kind. write uses 1 for the transmit-panel audio path and any other value for a
 * logging pass-through. call uses 5 for a transmit-device request and any other value for a state
 * request.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class MultiCallback implements ShortBufferConsumer, Transformer, ErrorHandler, ThrowingFunction, CallableAction {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public MultiCallback(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void handle(Throwable error) {
        ClockHost clockHost = (ClockHost) this.first;
        String fromState = (String) this.second;
        String reason = (String) this.third;
        MainActivityBridge mainActivityBridge = (MainActivityBridge) clockHost.bridge;
        if (error != null) {
            mainActivityBridge.logInfoToFile("Radio state transition failed: " + fromState + " -> " + ConnectionState.DISCONNECTED + " (" + reason + "): " + error.getMessage());
            return;
        }
        String currentState = mainActivityBridge.activity.radioSession.describe();
        if (!currentState.equals(fromState)) {
            mainActivityBridge.logInfoToFile("Radio state: " + fromState + " -> " + currentState);
        }
    }

    /**
     * Wraps the repository, windows and descriptor in an OperatorTaskRunnable of kind 23 and
     * passes it to runInTransaction inside a WorkTask of kind 7.
     */
    public void scheduleWrite() {
        QsoLogRepository repo = (QsoLogRepository) this.first;
        ActivityLog rxWindows = (ActivityLog) this.second;
        Descriptor fields = (Descriptor) this.third;
        Scheduler database = repo.database;
        OperatorTaskRunnable task = new OperatorTaskRunnable(repo, rxWindows, fields, 23);
        database.runInTransaction(new WorkTask(7, task));
    }

    @Override
    public Object transform(ResultSetter completer) {
        Composable containerHost = (Composable) this.first;
        CoroutineStart startMode = (CoroutineStart) this.second;
        Executable block = (Executable) this.third;
        // The same launch as Runnable2's: the block runs as a coroutine in the context, its outcome
        // completes the future, and cancelling the future cancels the context's job.
        return new Runnable2(containerHost, startMode, block, 2).transform(completer);
    }

    /**
     * Asks the runtime hub behind the link's host to request the device with a DeviceCommand of
     * kind 12 built around the endpoint. Returns the reply cast to String.
     */
    public String queryDevice() {
        DeviceHostLink link = (DeviceHostLink) this.first;
        UsbDevice device = (UsbDevice) this.second;
        RadioSession4 producerEndpoint = (RadioSession4) this.third;
        return (String) ((RuntimeServiceHub) ((ClockHost) link.host).collaborator).requestDevice(device, new DeviceCommand(producerEndpoint, 12));
    }

    @Override
    public Object apply(RuntimeServiceHub services) throws IOException {
        ClockHost clockHost = (ClockHost) this.first;
        UsbDevice device = (UsbDevice) this.second;
        RfPowerAdjuster safety = (RfPowerAdjuster) this.third;
        String identity = ((MainActivityBridge) clockHost.bridge).getUsbDeviceId(device);
        String radioLabel;
        // When the identity matches the stored last tag, the device is reported as already
        // initialized instead of describing the session state.
        if (!identity.equals(((MainActivityBridge) clockHost.bridge).activity.radioSession.core.store.lastTag)) {
            RadioStatus2 current = ((MainActivityBridge) clockHost.bridge).activity.radioSession.getState();
            radioLabel = current.describe();
        } else {
            radioLabel = "session already initialized";
        }
        // The driver's fresh reading is merged with the session's current state, and that merged
        // status drives every step below.
        RadioStatus2 status = ((RadioControl2) services.target).readState(false).merge(((MainActivityBridge) clockHost.bridge).activity.radioSession.getState());
        ((MainActivityBridge) clockHost.bridge).activity.radioSession.applyOperatingState(status);
        ((MainActivityBridge) clockHost.bridge).postRadio(new SwitchTask(18, clockHost, status));
        StringBuilder builder = new StringBuilder("Pre-TX CAT verification: ").append(status.describe()).append("; state=").append(status.getStateLabel()).append("; safety=");
        RadioStateDetails facts = status.details;
        // The safety details are the driver's transmit line (TX, split, RIT/XIT, VFO) and its
        // audio line (sideband, VOX, source).
        safety.logStage("pre-tx-cat-verification", builder.append(facts == null ? "Driver did not report safety details"
                : facts.describeTransmit(null) + "; " + facts.describeAudio()).append("; raw=").append(status.model).toString());
        if (status.hasNoError()) {
            RadioSession session = ((MainActivityBridge) clockHost.bridge).activity.radioSession;
            session.runPending();
            RadioSession3 store = session.core.store;
            // The finally keeps the store lock paired around the two assignments.
            store.lock.markActive();
            try {
                store.lastTag = identity;
                store.ready = true;
            } finally {
                store.lock.markIdle();
            }
            return "CAT setup: " + radioLabel + "; pre-TX safety accepted: " + status.getStateLabel() + "; warnings: " + status.verification.warnings;
        }
        RadioSession session2 = ((MainActivityBridge) clockHost.bridge).activity.radioSession;
        session2.runPending();
        session2.core.store.clearTags();
        Log3.alert("Radio preflight failed: ".concat(status.verification.message));
        return null;
    }

    @Override
    public void write(short[] samples, int offset, int length) {
        switch (this.kind) {
            case 1:
                OperatorPanel operatorPanel = (OperatorPanel) this.first;
                AtomicReference atomicReference = (AtomicReference) this.second;
                AudioWriteTracker itemResolver2 = (AudioWriteTracker) this.third;
                LookupWorker lookupWorker = (LookupWorker) atomicReference.get();
                // compareAndSet lets only the first non-silent buffer mark the worker started,
                // even when buffers arrive from several threads.
                if (lookupWorker != null && AdifLotwUtils.hasNonZero(samples, offset, length) && lookupWorker.finished.compareAndSet(false, true)) {
                    lookupWorker.startedAt = Clock.now();
                    lookupWorker.state = 2;
                    lookupWorker.appendLog("TX meter validity: waveform audio started; waiting for RF\n");
                }
                // Moves the tracker from NEW to WRITTEN. The loop ends when the swap wins or the
                // state is no longer NEW, so this path calls markWritten only after winning the
                // swap.
                if (length > 0) {
                    AtomicReference atomicReference2 = (AtomicReference) itemResolver2.state;
                    AudioState audioState = AudioState.NEW;
                    AudioState audioState2 = AudioState.WRITTEN;
                    do {
                        if (atomicReference2.compareAndSet(audioState, audioState2)) {
                            itemResolver2.markWritten();
                            break;
                        }
                    } while (atomicReference2.get() == audioState);
                }
                // Every buffer, silent or not, is queued for audio output after the bookkeeping
                // above.
                RuntimeServiceHub audioServices = ((MainActivityBridge) ((CqTransmitBridge) operatorPanel.txSession).host.bridge).activity.runtime;
                audioServices.enqueueAudio(samples, offset, length);
                return;
            default:
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.first;
                RfPowerAdjuster safety = (RfPowerAdjuster) this.second;
                ShortBufferConsumer consumer = (ShortBufferConsumer) this.third;
                // Once the flag is set, the get check skips the compareAndSet. The signal-audio
                // stage is logged only for the first non-silent buffer, and every buffer is
                // forwarded unchanged.
                if (!atomicBoolean.get() && AdifLotwUtils.hasNonZero(samples, offset, length) && atomicBoolean.compareAndSet(false, true)) {
                    safety.logStage("signal-audio", "");
                }
                consumer.write(samples, offset, length);
                return;
        }
    }

    @Override
    public Object call() {
        // Kind 5 forwards a transmit-device request with the device and a ThrowingFunction and
        // returns its result. Any other kind requests a connection state with a reason and returns
        // null.
        int caseIndex = this.kind;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (caseIndex) {
            case 5:
                return ((RuntimeServiceHub) first).requestTransmitDevice((UsbDevice) second, (ThrowingFunction) third);
            default:
                ((RadioCommandQueue) first).requestState((ConnectionState) second, (String) third);
                return null;
        }
    }
}
