/*
 * Multi-purpose task whose untyped target and source are cast differently by each interface
 * method, with deadlineMillis acting as a QSO time, a calibration argument, a stop deadline or a
 * value passed to checkConnectionUnchanged. lookup builds an ADIF fetch query for the QSO record
 * in source; apply either reads RF power (mode 2) or runs USB receive-audio calibration; isActive
 * reports whether work should stop; call checks the connection before delegating. The creator must
 * fill target and source with the types the invoked method casts to, or that method throws
 * ClassCastException.
 */
package unnamed;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.IOException;
import java.math.BigInteger;

public final class QueryAndCalibrationTask implements StatusCheck, RadioLookup, ThrowingFunction, CallableAction {
    public final int mode;
    public final Object source;
    public final Object target;
    public final long deadlineMillis;

    public QueryAndCalibrationTask(Object target, long deadlineMillis, Object source, int mode) {
        this.mode = mode;
        this.target = target;
        this.deadlineMillis = deadlineMillis;
        this.source = source;
    }

    /**
     * Sets the same fields as the other constructor; only the parameter order differs.
     */
    public QueryAndCalibrationTask(Object target, Object source, long deadlineMillis, int mode) {
        this.mode = mode;
        this.target = target;
        this.source = source;
        this.deadlineMillis = deadlineMillis;
    }

    @Override
    public Object lookup(String data) throws ImportException {
        QrzConfigGuard repository = (QrzConfigGuard)this.target;
        QsoRecord2 record = (QsoRecord2)this.source;
        RuntimeServiceHub service = repository.serviceHub;
        // Search a window of 30 minutes on each side of the QSO time.
        long start = this.deadlineMillis - 30L * 60L * 1000L;
        // The upper bound is clamped so adding 30 minutes cannot overflow; the lower bound is
        // clamped to 0 when formatted. For example, a time of 3,600,000 gives a window of
        // 1,800,000 to 5,400,000.
        long stop = this.deadlineMillis > Long.MAX_VALUE - 30L * 60L * 1000L ? Long.MAX_VALUE : this.deadlineMillis + 30L * 60L * 1000L;
        String envelope = RuntimeServiceHub.formatDate(Math.max(0L, start));
        String response = RuntimeServiceHub.formatDate(stop);
        String supported = record.callsign;
        String notice = record.resolvedBandName();
        BigInteger throwable = QrzAdifUtil.VALID_DXCC_CODES;
        // The query asks for at most 250 ADIF entries matching callsign, time window, band and
        // mode.
        return service.fetchAdifEntries(data, "CALL:" + supported + ",BETWEEN:" + envelope + "+" + response + ",BAND:" + notice + ",MODE:" + record.mode.label + ",TYPE:ADIF,MAX:250");
    }

    @Override
    public Object apply(RuntimeServiceHub result) throws IOException {
        Object value = null;
        switch (mode) {
            case 2: {
                RfPowerAdjuster fetchTask = (RfPowerAdjuster)this.target;
                ParamSet tags = (ParamSet)this.source;
                RadioSession session = (RadioSession)fetchTask.subject;
                RfPowerAdjuster.checkConnectionUnchanged(session, this.deadlineMillis);
                // The reading happens only when nothing is transmitting and the session is in RX;
                // otherwise raiseIo gets a deferral message, and value stays null if that call
                // returns.
                if (!((MainActivityBridge)fetchTask.host).isTransmitting() && session.getMode() == ConnectionState.RX) {
                    value = (RfReading)result.readParameter(tags);
                } else {
                    SpotClient.raiseIo("RF power read deferred while radio is busy.");
                }
                return value;
            }
            default: {
                RadioInitializer job = (RadioInitializer)this.target;
                long run = this.deadlineMillis;
                AudioDeviceInfo device = (AudioDeviceInfo)this.source;
                RadioControl2 matcher = (RadioControl2)result.target;
                // Fails with UnsupportedOperationException unless the rig's capabilities have
                // manual set, before any permission check or audio setup.
                if (!matcher.getCapabilities().manual) throw new UnsupportedOperationException(matcher.getModel().label.concat(" does not support USB receive audio level control."));
                RuntimeServiceHub calibrationHub = job.calibrationOperation;
                boolean success = ((ActivityBinding)job.logger.activity.services.binding).hasRecordPermission();
                if (!success) throw new SecurityException("Microphone permission is required for USB receive audio calibration.");
                // The IC-9700 delivers stereo receive audio, other radios mono.
                int channels = matcher.getModel() == RigModel.IC9700 ? 2 : 1;
                // 12 and 16 are Android's CHANNEL_IN_STEREO and CHANNEL_IN_MONO, and encoding 2 is
                // ENCODING_PCM_16BIT, all at 48 kHz.
                int channelMask = channels == 2 ? 12 : 16;
                int minBufferSize = AudioRecord.getMinBufferSize(48000, channelMask, 2);
                // A non-positive minimum buffer size means the format query failed; that case goes
                // to the else branch instead of building a recorder.
                if (minBufferSize > 0) {
                    AudioFormat format = new AudioFormat.Builder().setSampleRate(48000).setChannelMask(channelMask).setEncoding(2).build();
                    AudioRecord record;
                    try {
                        // Audio source 9 is UNPROCESSED; the buffer is four times the reported
                        // minimum.
                        record = new AudioRecord.Builder().setAudioSource(9).setAudioFormat(format).setBufferSizeInBytes(minBufferSize * 4).build();
                    }
                    catch (RuntimeException unsupportedSource) {
                        // If the builder rejects the unprocessed source, this retries with source
                        // 0 (DEFAULT); a failure here propagates uncaught.
                        record = new AudioRecord.Builder().setAudioSource(0).setAudioFormat(format).setBufferSizeInBytes(minBufferSize * 4).build();
                    }
                    AudioLevelMeter meter;
                    try {
                        Clock.configure(record, device, channels);
                        // A false return from setPreferredDevice is turned into an IOException, so
                        // it takes the same release path as any other start failure.
                        if (!record.setPreferredDevice(device)) throw new IOException("Android rejected the preferred RX audio device " + AlignmentWindow.describeDevice(device) + ".");
                        record.startRecording();
                        meter = new AudioLevelMeter(record, minBufferSize, device, channels);
                    }
                    catch (IOException | RuntimeException | LinkageError startFailure) {
                        // Any start failure releases the recorder, keeps release errors as
                        // suppressed exceptions and rethrows as an IOException with the original
                        // cause.
                        Throwable failure = startFailure;
                        try {
                            record.release();
                        }
                        catch (RuntimeException | LinkageError suppressed) {
                            failure.addSuppressed(suppressed);
                        }
                        throw new IOException("RX audio capture could not start: " + failure.getMessage(), failure);
                    }
                    try {
                        // The meter is closed whether calibrate returns or throws: after a throw,
                        // a close failure is attached as suppressed; after success, it propagates.
                        value = job.calibrationState.calibrate(run, matcher, new ActionDispatcher(17, meter), new WaitCondition(calibrationHub, run));
                    }
                    catch (Throwable throwable) {
                        try {
                            meter.close();
                        }
                        catch (Throwable suppressed) {
                            throwable.addSuppressed(suppressed);
                        }
                        throw throwable;
                    }
                    meter.close();
                } else {
                    SpotClient.raiseIo(RadioUtil.concatWithInt(minBufferSize, "AudioRecord.getMinBufferSize failed: "));
                }
                return value;
            }
        }
    }

    @Override
    public boolean isActive() {
        StatusCheck token = (StatusCheck)this.target;
        ActivationController cancellationToken = (ActivationController)this.source;
        // Returns true when any stop condition holds: the token is stopped, the thread is
        // interrupted, the controller is closing, or Clock.now() has reached deadlineMillis (a
        // deadline of 5000 at time 5000 already counts).
        return BundleFactory.isStopped(token) || Thread.currentThread().isInterrupted() || cancellationToken.isClosing() || Clock.now() >= this.deadlineMillis;
    }

    @Override
    public Object call() throws IOException, InterruptedException, RadioQueueException {
        RadioSession description = (RadioSession)this.target;
        CallableAction action = (CallableAction)this.source;
        // The wrapped action runs only if the connection check returns normally.
        RfPowerAdjuster.checkConnectionUnchanged(description, this.deadlineMillis);
        return action.call();
    }
}
