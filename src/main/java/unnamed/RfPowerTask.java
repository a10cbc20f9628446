/*
 * Reads the RF power setting through the radio session and applies the result only while nothing
 * it depends on has changed. A mode-0 task runs a query command, turns any failure into an error
 * string, and posts a mode-1 task that carries the reading, the error and its own expectations.
 * The mode-1 task silently drops the result unless the tracker generation, the session's last time
 * and the radio model all still match. It then stores either a band-changed notice or the reading
 * in the adjuster's state and refreshes the operating view.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

/**
 * Mode 0 reads the RF power setting through the radio session and posts the
 * result; mode 1 applies that result only if the session, radio model and band
 * still match the ones it was requested for.
 */
public final class RfPowerTask implements Runnable {

    public final RfPowerAdjuster owner;
    public final Object context;
    public final long expectedFreq;


    public final long expectedBandId;
    public final RigModel expectedOperatingMode;
    public final Band band;
    public final Object payload;
    public final int mode;


    /**
     * Mode-1 constructor: payload holds the reading, or null on failure, and context holds the
     * error text, which is empty on success.
     */
    public RfPowerTask(RfPowerAdjuster polling, long bandState, long freq, RigModel modem, Band band, RfReading rxText, String errMsg) {

        this.mode = 1;
        this.owner = polling;
        this.expectedBandId = bandState;
        this.expectedFreq = freq;
        this.expectedOperatingMode = modem;
        this.band = band;
        this.payload = rxText;
        this.context = errMsg;
    }

    /**
     * Mode-0 constructor: payload holds the USB device, and context holds the parameter set passed
     * to the exporter.
     */
    public RfPowerTask(RfPowerAdjuster polling, long bandState, UsbDevice device, ParamSet txText,
                       long freq, RigModel modem, Band band) {
        this.mode = 0;
        this.owner = polling;
        this.expectedBandId = bandState;
        this.payload = device;
        this.context = txText;
        this.expectedFreq = freq;
        this.expectedOperatingMode = modem;
        this.band = band;
    }



    @Override
    public final void run() {

        int mode = this.mode; // selects reading or applying
        Object context = this.context;
        Object payloadObject = this.payload;
        switch (mode) {
            case 0: {
                RfPowerAdjuster polling = this.owner;
                long bandState = this.expectedBandId;
                UsbDevice device = (UsbDevice) payloadObject;
                ParamSet params = (ParamSet) context;
                RfReading payload;
                String error;
                // Exceptions and linkage errors from the command are caught so that a result task
                // is still posted. The error stays empty only on success.
                try {
                    RadioSession radioSession = (RadioSession) polling.subject;
                    AdifExporter exporter = new AdifExporter(polling, device, bandState, params);
                    QueryAndCalibrationTask task = new QueryAndCalibrationTask(radioSession, bandState, exporter, 3);
                    payload = (RfReading) radioSession.runCommand(task);
                    error = "";
                } catch (Exception | LinkageError e) {
                    // A null message falls back to the exception's simple class name, so a failure
                    // never gives an empty error that mode 1 would treat as success.
                    error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    payload = null;
                }
                MainActivityBridge bridge = (MainActivityBridge) polling.host;
                long freq = this.expectedFreq;
                RigModel model = this.expectedOperatingMode;
                Band band = this.band;
                // The two longs are passed in swapped positions. The new task's expectedBandId
                // holds this task's expectedFreq and its expectedFreq holds this task's
                // expectedBandId. Mode 1 then compares the former to the tracker generation and
                // the latter to the session's last time.
                RfPowerTask runnable = new RfPowerTask(polling, freq, bandState, model, band, payload, error);
                ((ActivityBinding) bridge.activity.services.binding).post(runnable);
                break;
            }
            default: {
                RfReading payload = (RfReading) payloadObject;
                String error = (String)context;
                RfPowerAdjuster polling = this.owner;
                MainActivityBridge mainActivityBridge = (MainActivityBridge) polling.host;
                RadioSession radioSession = (RadioSession) polling.subject;
                BandState bandState = (BandState) polling.tracker;
                long currentBandState = bandState.generation;
                long bandId = this.expectedBandId;
                // Each check exits without a trace on mismatch. A different generation, last time
                // or model means the reading is discarded.
                if (bandId == currentBandState) {
                    long freq = this.expectedFreq;
                    if (radioSession.getLastTime() == freq) {

                        RigModel currentOperatingMode = radioSession.currentStatus();
                        RigModel rigModel = this.expectedOperatingMode;
                        if (currentOperatingMode == rigModel) {

                            // The band is compared by identity with the one captured when the read
                            // was requested.
                            Band currentBand = (Band) (radioSession.rebuildSchedule()).target;
                            Band radioBand = this.band;
                            PowerSource setting = PowerSource.UNKNOWN;
                            long unset = -1L;
                            if (currentBand != radioBand) {
                                // On a band change the reading is dropped: the cached time and
                                // band reset to -1 and null, and the state asks for a fresh
                                // readback.
                                polling.stageTime = -1L;
                                polling.recorder = null;
                                polling.state = new SpotReport(rigModel, null, setting, null, 0, "Band changed; refresh RF power readback.");
                                mainActivityBridge.refreshOperating();
                            } else {
                                // Worked case: with a reading, stageTime becomes the expected time
                                // and recorder the band. With none, stageTime is -1, recorder is
                                // null, the value is null, the source is UNKNOWN and the width is
                                // 0.
                                polling.stageTime = payload != null ? freq : unset;
                                polling.recorder = payload == null ? null : radioBand;
                                Integer num = payload == null ? null : Integer.valueOf(payload.value);
                                PowerSource power = payload == null ? setting : payload.source;
                                int realCWidth = payload == null ? 0 : payload.width;
                                // The readback key is built only when there is a real reading.
                                ScheduledRequestKey readback = payload == null ? null : new ScheduledRequestKey(freq, rigModel, radioBand, payload.source, payload.width);
                                polling.state = new SpotReport(rigModel, num, power, radioBand, realCWidth, false, error, null, readback);
                                if (!error.isEmpty()) {
                                    // Logging is best effort, so a failure here cannot stop the
                                    // refresh below.
                                    try {
                                        String message = "RF power setting unavailable: ".concat(error);
                                        ((ActivityBinding)((MainActivityBridge) polling.host).activity.services.binding).log(message);
                                    } catch (RuntimeException | LinkageError ignored) {
                                        /* best-effort */
                                    }
                                }
                                mainActivityBridge.refreshOperating();
                            }
                        }
                    }

                }
                break;
            }
        }
    }



}
