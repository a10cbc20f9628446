/*
 * Holds three untyped slots and a long that each method casts to its own types, so only the method
 * that matches what the constructor was given can run; any other throws ClassCastException.
 * exportAdif writes each group of QSO records to its own ADIF file under the logbook's logs
 * directory, then logs every exported path to the operating view. isActive reports whether a wait
 * is over. call asks the service hub for the USB device, with a calibration task attached.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public final class AdifExporter implements StatusCheck, CallableAction {
    public final Object primary;
    public final Object secondary, tertiary;
    public final long value;

    public AdifExporter(Object primary, Object secondary, long value, Object tertiary) {
        this.primary = primary;
        this.secondary = secondary;
        this.value = value;
        this.tertiary = tertiary;
    }

    public ArrayList exportAdif() {
        ClockHost host = (ClockHost) this.primary;
        ArrayList groups = (ArrayList) this.secondary;
        String scope = (String) this.tertiary;
        LogbookManager logbook = host.activity.logbookManager;
        // Throws NullPointerException here if the host has no logbook manager, before any
        // directory or file is touched.
        logbook.getClass();
        File baseDir = logbook.filesDir;
        File file = new File(baseDir, "logs");
        // If the directory is missing and cannot be created, nothing is written and the method
        // returns null rather than an empty list.
        if (!file.exists() && !file.mkdirs()) {
            Log3.warn("Could not create ADIF log directory.");
            return null;
        }
        ArrayList list = new ArrayList<>();
        // One file per group. The callsign survives only if every record is non-null and complete
        // and all of them share the same non-empty station callsign; the first record that fails
        // empties it and ends the scan.
        for (Object groupObject : groups) {
            ArrayList records = (ArrayList) groupObject;
            String callsign = "";
            for (Object recordObject : records) {
                QsoRecord2 record = (QsoRecord2) recordObject;
                if (record == null) {
                    callsign = "";
                    break;
                }
                String stationCallsign = record.stationCallsign;
                if (!record.isComplete() || stationCallsign.isEmpty()) {
                    callsign = "";
                    break;
                }
                if (callsign.isEmpty()) {
                    callsign = stationCallsign;
                }
                else if (!callsign.equals(stationCallsign)) {
                    callsign = "";
                    break;
                }
            }
            // The file time is value by default. With a shared callsign it becomes the earliest
            // positive startTime in the group, and falls back to value when no record has one.
            long time = this.value;
            if (!callsign.isEmpty()) {
                long fallback = time;
                time = Long.MAX_VALUE;
                for (Object recordObject : records) {
                    QsoRecord2 record = (QsoRecord2) recordObject;
                    if (record == null) {
                        continue;
                    }
                    long startTime = record.startTime;
                    if (startTime > 0) {
                        time = Math.min(time, startTime);
                    }
                }
                if (time == Long.MAX_VALUE) {
                    time = fallback;
                }
            }
            // Example: " k1abc/qrp! " becomes "K1ABC/QRP!", then "K1ABC-QRP!", then "K1ABC-QRP-",
            // and finally "K1ABC-QRP" once the trailing separator is stripped.
            String safeCallsign = callsign.trim()
                .toUpperCase(Locale.US)
                .replaceAll("[/\\\\]+","-")
                .replaceAll("[^A-Z0-9._-]+","-")
                .replaceAll("-+","-")
                .replaceAll("^[._-]+|[._-]+$","");

            String datePart = DateUtils.format(DateUtils.dateFormat, time);
            StringBuilder sb = new StringBuilder(datePart);
            if (!safeCallsign.isEmpty()) {
                sb.append('_').append(safeCallsign);
            }
            // The name is the date, then "_CALL" if there is a callsign, then "_time" and ".adif".
            // Two groups with the same time and callsign get the same path.
            String fileName = sb.append('_').append(DateUtils.format(DateUtils.timeFormat, time)).append(".adif").toString();
            File logFile = new File(file, fileName);
            String adifText = CallsignFormatter.toAdif(records);
            logbook.logbookWorker.backupCache.writeTextFile(logFile, adifText);
            list.add(logFile);
        }
        // The log messages are written only after every group is written, and they follow the same
        // order as the groups.
        ArrayList exported = new ArrayList<>(list);
        for (Object exportedObject : exported) {
            File logFile = (File) exportedObject;
            MainActivityBridge bridge = (MainActivityBridge) host.bridge;
            String message = CodeUtils.startBuilderThree("ADIF file exported: scope=", scope, " file=").append(logFile.getAbsolutePath()).toString();
            ActivityBinding operating = (ActivityBinding) bridge.activity.controllers.operating;
            operating.appendLog(message);
        }
        return exported;
    }

    @Override // unnamed.StatusCheck
    public boolean isActive() {
        // Finished when the handler is done, the device's clock reaches value (the tune's deadline),
        // or a failure has been recorded.
        Geography geography = (Geography) this.primary;
        MeterReadingHandler handler = (MeterReadingHandler) this.secondary;
        AtomicReference failure = (AtomicReference) this.tertiary;
        return handler.isDone() || ((RadioAudioDevice) geography.device).getLatency() >= value || failure.get() != null;
    }

    @Override // unnamed.CallableAction
    public Object call() {
        RfPowerAdjuster adjuster = (RfPowerAdjuster) this.primary;
        UsbDevice device = (UsbDevice) this.secondary;
        ParamSet params = (ParamSet) this.tertiary;
        // The calibration task receives this adjuster, value, params and the argument 2. Whatever
        // requestDevice returns is passed back unchanged.
        return ((RuntimeServiceHub) adjuster.context).requestDevice(device, new QueryAndCalibrationTask(adjuster, value, params, 2));
    }

}
