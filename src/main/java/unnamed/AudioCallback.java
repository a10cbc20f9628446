package unnamed;

import android.hardware.usb.UsbDevice;

import app.belleto.app.MainActivity;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The keying step of a QSO transmission (QsoTransmitter.runTransmitWindow), as CqTransmitTask is
 * for a CQ. run() re-checks that the transmission is still wanted and hands a copy of itself to
 * the radio runtime; apply() keys the radio under the transmit lease and starts the TX meter
 * that the PCM tap (BackgroundTask kind 1) and the cleanup (RadioTask kind 14) follow.
 */
public class AudioCallback implements RadioBaseTaskRunner, ThrowingFunction {
    public final QsoTransmitter transmitter;
    public final UsbDevice radioDevice;
    public final ReleaseToken operation;
    public final SlotWindow slotWindow;
    public final PreparedQso prepared;
    public final TransmitState state;
    public final AtomicReference<LookupWorker> meter;
    public final long encodeStartedNanos;

    public AudioCallback(QsoTransmitter transmitter, UsbDevice radioDevice, ReleaseToken operation,
            SlotWindow slotWindow, PreparedQso prepared, TransmitState state,
            AtomicReference<LookupWorker> meter, long encodeStartedNanos) {
        this.transmitter = transmitter;
        this.radioDevice = radioDevice;
        this.operation = operation;
        this.slotWindow = slotWindow;
        this.prepared = prepared;
        this.state = state;
        this.meter = meter;
        this.encodeStartedNanos = encodeStartedNanos;
    }

    /** Still wanted: not cancelled, and the sequence still holds this prepared QSO. */
    public boolean isStillWanted() {
        return !state.isCanceled() && state.currentRequest() == prepared;
    }

    /**
     * A cancelled sequence aborts before PTT with its reason; a sequence that moved on to another
     * prepared QSO counts as a changed window, so nothing is keyed for this one.
     */
    @Override
    public String run() throws InterruptedException, TxWindowChangedException, TxOffsetChangedException {
        if (state.isCanceled()) {
            throw new InterruptedException("QSO TX canceled before PTT: " + state.cancelMessage());
        }
        if (state.currentRequest() != prepared) {
            throw new TxWindowChangedException("QSO TX request changed before PTT");
        }
        return transmitter.audioEngine.requestTransmitDevice(radioDevice, this);
    }

    /** Runs on the radio runtime: keys the radio, then starts the TX meter for this transmission. */
    @Override
    public Object apply(RuntimeServiceHub hub) throws IOException, InterruptedException {
        String call = prepared.target == null ? "" : prepared.target.callSign;
        String reply = transmitter.transceiver.startTx(hub, operation, slotWindow,
                "QSO TX ".concat(call == null ? "" : call), this::isStillWanted);
        MainActivity activity = ((MainActivityBridge) transmitter.qsoContext.primary).activity;
        LookupWorker previous = meter.getAndSet(((TxAudioHost) activity.components.txHost).startMeter(new LookupWorker()));
        if (previous != null) {
            previous.close();
        }
        // The time from the start of the waveform encoding to the CAT key, in whole ms.
        long encodeToKeyMillis = (System.nanoTime() - encodeStartedNanos) / 1_000_000L;
        return reply + "; encode-to-key=" + encodeToKeyMillis + "ms";
    }
}
