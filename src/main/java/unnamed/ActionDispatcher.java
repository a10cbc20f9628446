/*
 * Routes one object's callbacks to many collaborators: each instance holds a kind code and a
 * target. Each interface method casts the target to the type it expects and forwards the call to
 * it. Methods that switch on kind pick a branch by that code, and their default branch takes every
 * code not listed. Other methods ignore kind and assume one target type, so a kind and target pair
 * only fits the methods written for it. Several paths lock the target's lock, or the target
 * itself, before touching its shared fields, and they hand longer work to an executor or a
 * background worker.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

public final class ActionDispatcher implements UsbDeviceListener, ThrowingRunnable, StringCallback, TextSupplier, ThrowingFunction, StatusCheck, CallableAction, ErrorLogger2, TaskCallback {
    /**
     * Selects which branch the switching methods take; it is fixed at construction, and values a
     * method does not list fall to that method's default branch.
     */
    public final int kind;
    /**
     * The collaborator every method casts and calls; its runtime type must match what the branch
     * for this kind expects, or the cast throws ClassCastException.
     */
    public final Object target;

    public ActionDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void log(String message, Throwable error) {
        // Kinds 19 and 21 turn the failure into one pipe-separated event line that names only the
        // exception's simple class, and no branch reads the message argument. Any other kind wraps
        // the error in a SettingsResult with a null value and passes it to the target consumer.
        switch (this.kind) {
            case 19:
                ((Consumer) ((ReferenceCache) this.target).target).accept("LOCAL_CACHE|dataset=REFERENCE|event=WARM_FAILED|error=" + error.getClass().getSimpleName());
                return;
            case 21:
                QrzCache.log(((QrzCache) this.target).logger, "QRZ|event=CACHE_WARM_FAILED|error=" + error.getClass().getSimpleName());
                return;
            default:
                ((DispatchingConsumer3) this.target).accept(new SettingsResult(null, error));
                return;
        }
    }

    /** Reports a message through the same path as accept2. */
    public void report(String message) {
        accept2(message);
    }

    @Override
    public void accept2(String message) {
        // Kind 4 hands the message to a LogForwarder; every other kind hands it to a
        // MessageForwarder.
        switch (this.kind) {
            case 4:
                ((LogForwarder) this.target).onMessage(message);
                return;
            default:
                ((MessageForwarder) this.target).forward(message);
                return;
        }
    }

    /**
     * Ignores kind: the target must be a ClockHost whose bridge is a MainActivityBridge, and the
     * device change goes on to the activity's USB handler.
     */
    @Override
    public void onUsbDeviceChanged(UsbDevice usbDevice) {
        ((MainActivityBridge) ((ClockHost) this.target).bridge).activity.usbDeviceHandler.onUsbDeviceChanged(usbDevice);
    }

    /**
     * Adds one summit row to the target BatchWriter's buffer while holding its lock, so a
     * concurrent close or flush cannot interleave. Each accepted row raises version by one, and
     * when the buffer reaches 500 rows it is flushed while the lock is still held; for example,
     * adds 1 to 499 only buffer and the 500th triggers the flush.
     */
    public void addSotaRow(SpotRecord6 spotRecord) {
        BatchWriter batchWriter = (BatchWriter) this.target;
        synchronized (batchWriter.lock) {
            if (batchWriter.closed) {
                throw new IllegalStateException("SOTA replacement is closed");
            }
            // A closed writer or an invalid row throws before the buffer or version changes.
            if (!spotRecord.isValid()) {
                throw new IllegalArgumentException("Invalid SOTA summit row");
            }
            batchWriter.buffer.add(SotaSummit.create(batchWriter.transactionId, spotRecord));
            batchWriter.version++;
            if (batchWriter.buffer.size() >= 500) {
                batchWriter.flush();
            }
        }
    }

    public void writeQsoLog(QsoRecord2 qsoRecord, DispatchingConsumer3 callback) {
        RadioOperatingController radioOperatingController = (RadioOperatingController) this.target;
        // A null record is answered at once with a null result, and nothing is queued.
        if (qsoRecord == null) {
            callback.accept(null);
            return;
        }
        // The time is taken here, when the write is requested, and passed into the task rather
        // than read when the worker runs it.
        long nowMillis = Clock.nowMillis();
        TaskRunnable6 taskRunnable6 = new TaskRunnable6(radioOperatingController, qsoRecord, nowMillis, callback, 8);
        try {
            // The write runs on the logbook's own worker, as TaskRunnable6 kind 8 commits through it.
            ((LogbookManager) radioOperatingController.first).runInBackground(taskRunnable6);
        } catch (RuntimeException | LinkageError e) {
            // If the worker refuses the task, the failure is logged and the callback is answered
            // here with a QsoResult of code 4, the record, the failure text and a false flag.
            radioOperatingController.log("QSO persistent log queue failed: " + RadioOperatingController.failureMessage(e));
            callback.accept(new QsoResult(4, qsoRecord, "Write queue unavailable: " + RadioOperatingController.failureMessage(e), false));
        }
    }

    @Override
    public Object apply(RuntimeServiceHub runtimeServiceHub) throws IOException {
        // Every branch uses the hub's target as a RadioControl2: kind 11 returns the transceiver
        // to receive, 13 reads the audio ranges into AudioLevels and returns null, 15 merges a
        // fresh state read with the stored status, and any other kind applies the task's setting.
        switch (this.kind) {
            case 11:
                return ((QsoTransmitter) this.target).transceiver.returnToRx(runtimeServiceHub, "QSO TX");
            case 13: {
                RadioDeviceController radioDeviceController = (RadioDeviceController) this.target;
                AudioLevels rxLevels = (AudioLevels) radioDeviceController.qsoController;
                // Rx levels are stored only when the radio reports them adjustable. rxMax is at
                // least 1, so a reported maximum of 0 becomes 1. In the capability set, manual is
                // "USB RX output level adjustable" and failed "USB TX level adjustable".
                if (((RadioControl2) runtimeServiceHub.target).getCapabilities().manual) {
                    RigModel rxModel = ((RadioControl2) runtimeServiceHub.target).getModel();
                    int rxMax = Math.max(1, ((RadioControl2) runtimeServiceHub.target).rxAudioMax());
                    // The reported level is passed through AudioLevels.clamp with the bounds 0 and
                    // rxMax before it is stored.
                    int rxLevel = AudioLevels.clamp(((RadioControl2) runtimeServiceHub.target).readAudioOutputLevel(), 0, rxMax);
                    // Model, max and level are written under the AudioLevels monitor, so a reader
                    // that locks the same object sees all three from one update.
                    synchronized (rxLevels) {
                        rxLevels.bindRadio(rxModel);
                        rxLevels.rxMax = rxMax;
                        rxLevels.rxLevel = rxLevel;
                    }
                } else {
                    Log3.warn("Connected radio does not support RX audio adjustment.");
                }
                // Tx levels are stored on their own capability, whether or not rx audio is adjustable.
                AudioLevels txLevels = (AudioLevels) radioDeviceController.qsoController;
                if (((RadioControl2) runtimeServiceHub.target).getCapabilities().failed) {
                    RigModel txModel = ((RadioControl2) runtimeServiceHub.target).getModel();
                    // transmit audio uses a fixed range of 255 steps
                    int txMax = Math.max(1, 255);
                    int txLevel = AudioLevels.clamp(((RadioControl2) runtimeServiceHub.target).readAudioInputLevel(), 0, txMax);
                    synchronized (txLevels) {
                        txLevels.bindRadio(txModel);
                        txLevels.txMax = txMax;
                        txLevels.txLevel = txLevel;
                    }
                } else {
                    Log3.warn("Connected radio does not support USB transmit audio adjustment.");
                }
                return null;
            }
            case 15: {
                RadioStatus2 radioStatus = (RadioStatus2) this.target;
                // readState(true) reads the radio state, the status held by this dispatcher is
                // merged into it, and the merged object is returned.
                return ((RadioControl2) runtimeServiceHub.target).readState(true).merge(radioStatus);
            }
            default: {
                RadioSetting setting = ((SettingTask) this.target).setting;
                // Every setting task is applied with the same first argument, 3.
                return ((RadioControl2) runtimeServiceHub.target).applySetting(3, setting);
            }
        }
    }

    public boolean isReady() {
        // Kind 7 reports whether the session's activity binding is shown; any other kind reports
        // network availability from AppSupport.
        switch (this.kind) {
            case 7:
                return ((ActivityBinding) ((ActivationSession2) ((DensityHolder) this.target).state.session).binding).isShown();
            default:
                return ((AppSupport) this.target).isNetworkAvailable();
        }
    }

    @Override
    public void onResult(MapCamera mapCamera) {
        boolean shouldSave;
        // Caches the map viewport and schedules a save only when none is pending. The pending flag
        // is tested and set in one locked step, so a burst of results queues a single
        // DispatchTask5, and later results only replace cachedSetting while pending stays set.
        BackgroundWorker backgroundWorker = (BackgroundWorker) this.target;
        // A closed worker drops the result without caching it.
        if (backgroundWorker.closed) {
            return;
        }
        synchronized (backgroundWorker.lock) {
            backgroundWorker.cachedSetting = mapCamera;
            backgroundWorker.loaded = true;
            // Until settings is non-null the viewport is still cached and loaded is marked, but no
            // save is scheduled.
            if (backgroundWorker.settings != null) {
                backgroundWorker.started = true;
                shouldSave = !backgroundWorker.pending;
                backgroundWorker.pending = true;
            } else {
                shouldSave = false;
            }
        }
        if (shouldSave) {
            try {
                backgroundWorker.executor.execute(new DispatchTask5(0, backgroundWorker));
            } catch (RejectedExecutionException e) {
                synchronized (backgroundWorker.lock) {
                    backgroundWorker.pending = false;
                }
                backgroundWorker.callbacks.reportProblem("Spots map viewport was not saved: storage worker is unavailable.");
            }
        }
    }

    @Override
    public boolean isActive() {
        // Returns the target's canceled flag as it stands; kind is not consulted.
        return ((TransmitState) this.target).canceled.get();
    }

    public SampleStats measureSignal() throws IOException {
        AudioLevelMeter audioLevelMeter = (AudioLevelMeter) this.target;
        // Measures twice: the reading taken with 150 is discarded, and the reading taken with 650
        // supplies the result, copied field by field into a new SampleStats.
        audioLevelMeter.measureLevel(150L);
        SampleStats measureLevel = audioLevelMeter.measureLevel(650L);
        return new SampleStats(measureLevel.sampleCount, measureLevel.fraction, measureLevel.ratio, measureLevel.lastSeen);
    }

    public boolean isBusy() {
        SwrSweepController swrSweepController = (SwrSweepController) this.target;
        boolean busy;
        // Both flags are read under the controller's monitor, and the result is busy if a stop was
        // requested or the controller is closed.
        synchronized (swrSweepController) {
            busy = swrSweepController.stopRequested || swrSweepController.closed;
        }
        return busy;
    }

    @Override
    public String getText() {
        SwitchedCallback switchedCallback = (SwitchedCallback) this.target;
        // The target pairs a LocalCacheStore with the UsbDevice; the text is whatever the
        // activity's USB prompt returns for that device, cast to String.
        LocalCacheStore localCacheStore = (LocalCacheStore) switchedCallback.first;
        UsbDevice usbDevice = (UsbDevice) switchedCallback.second;
        return (String) ((MainActivityBridge) ((ScreenState) localCacheStore.delegate).host.bridge).activity.usbPrompt.request(usbDevice, new NetworkGateway(14));
    }

    /**
     * Closes the target dialog handle; kind is ignored.
     */
    @Override
    public void run() {
        ((DialogHandle) this.target).close();
    }

    /**
     * Runs the target action and returns null, so a plain action can serve where a value-returning
     * call is expected.
     */
    @Override
    public Object call() {
        ((Action) this.target).run();
        return null;
    }
}
