package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The fields are reused per role. get edits a QSO, call opens or reuses the radio CAT transport,
 * run describes a USB device and records a QSO, and isActive is the cancel check of a QSO
 * transmission's playback. Each role casts the fields to different types, so the constructor
 * used must match the method called.
 */
public final class RadioSessionTask implements UpdaterRunnable, CallableAction, Action, StatusCheck {

    public final Object session;
    public final Object usbManager;
    public final Object device;
    public final Object portName;
    public final Object owner;

    /**
     * Form used for call, storing the session, manager, device, port name and function.
     */
    public RadioSessionTask(RadioSession session, UsbManager usbManager, UsbDevice device, String portName, RigModel rigModel, ThrowingFunction owner) {
        this.session = session;
        this.usbManager = usbManager;
        this.device = device;
        this.portName = portName;
        this.owner = owner;
    }

    @Override
    public String getText() {
        RadioDeviceController controller = (RadioDeviceController) this.session;
        QsoRecord2 oldQso = (QsoRecord2) this.usbManager;
        QsoRecord2 newQso = (QsoRecord2) this.device;
        AtomicBoolean acknowledged = (AtomicBoolean) this.portName;
        ActionConsumer consumer = (ActionConsumer) this.owner;
        // This notice is returned if the follow-up steps throw after the save.
        String s = "QSO saved; reopen Logbook to refresh its displayed state.";
        QsoCommitter committer = (QsoCommitter) controller.audioManager;
        QsoCommitter poster = (QsoCommitter) controller.audioManager;
        long startedAt;
        ParksStore backup;
        // If the save itself fails, the edit is acknowledged with the error and nothing below
        // runs.
        try {
            MainActivityBridge host = committer.host;
            startedAt = Clock.now();
            SessionAdapter adapter = (SessionAdapter) controller.useCardCorners;
            long clockMillis = host.getClockMillis();
            backup = adapter.saveEditedQso(oldQso, newQso, ((ActivityBinding) host.activity.controllers.ui).timestampFor(clockMillis));
        } catch (Exception | LinkageError error) {
            EditAck ack = EditAck.fromError(error);
            controller.acknowledgeEdit(acknowledged, consumer, ack);
            return "QSO edit not confirmed: ".concat(ack.message);
        }
        try {
            long saveElapsed = controller.elapsedSince(startedAt);
            long followStartedAt = Clock.now();
            // The non-short-circuit & runs all three follow-up steps even after one returns false.
            // Any false result gives the refresh notice.
            String notice = !(controller.runSafely(new SignalRunner(controller, oldQso, newQso, 0)) & controller.runSafely(new SignalRunner(controller, oldQso, newQso, 1)) & controller.runSafely(new RetryRunner(controller, 1)))
                    ? "QSO saved; reopen Logbook to refresh its displayed state." : "";
            long followElapsed = controller.elapsedSince(followStartedAt);
            SessionStopEvent stopEvent = new SessionStopEvent(controller, saveElapsed, followElapsed, 1);
            // Posting is best effort and must not undo an edit that is already saved.
            try {
                poster.host.postRadio(stopEvent);
            } catch(RuntimeException | LinkageError ignored) {
                // best effort; the edit is already saved
            }
            controller.logError("QSO edited: old=" + oldQso.dedupeKey() + " new=" + newQso.dedupeKey() + " backup=" + backup.directory.getAbsolutePath());
            // The notice is empty when every follow-up step succeeded.
            s = notice;
        } catch (RuntimeException | LinkageError error) {
            controller.logError("QSO saved; reopen Logbook to refresh its displayed state. " + error.getClass().getSimpleName());
        }
        // The edit is acknowledged as saved whether or not the follow-up steps succeeded.
        controller.acknowledgeEdit(acknowledged, consumer, new EditAck(SaveResult.SAVED, newQso, s));
        StationUpdateTask2 stationUpdate = new StationUpdateTask2(controller, newQso, 0);
        try {
            poster.host.postRadio(stationUpdate);
        } catch(RuntimeException | LinkageError ignored) {
            // best effort; the edit is already saved
        }
        return "Updated QSO with " + newQso.callsign;
    }

    /**
     * Generic form used for get and run, whose casts decide what each field must hold.
     */
    public RadioSessionTask(Object session, Object usbManager, Object device, Object portName, Object owner) {
        this.session = session;
        this.usbManager = usbManager;
        this.device = device;
        this.portName = portName;
        this.owner = owner;
    }

    /**
     * Opens the first CAT serial pair of the device (a CDC data interface, or a vendor serial
     * one, which is driven as a CP210x) and claims it; a failed claim closes the connection again.
     * Line settings are sent at the port's current baud rate wherever the link takes them.
     */
    public static UsbCatPort openCatPort(UsbDevice device, UsbManager manager) throws IOException {
        java.util.ArrayList<UsbInterfaceEndpoints> pairs = UsbCatPort.findCatInterfaces(device);
        if (pairs.isEmpty()) {
            throw new IOException("Selected USB device is not a supported serial transport.");
        }
        UsbInterfaceEndpoints pair = pairs.get(0);
        android.hardware.usb.UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            throw new IOException("Could not open the radio USB device.");
        }
        // force=true lets Android detach a kernel driver bound to the interface.
        if ((pair.controlInterface != null && !connection.claimInterface(pair.controlInterface, true))
                || !connection.claimInterface(pair.dataInterface, true)) {
            connection.close();
            throw new IOException("Could not claim the radio CAT interface.");
        }
        boolean cp210x = pair.dataInterface.getInterfaceClass()
                == android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC;
        UsbCatPort port = new UsbCatPort(connection, pair.controlInterface, pair.dataInterface,
                pair.inEndpoint, pair.outEndpoint, cp210x);
        if (cp210x || pair.controlInterface != null) {
            try {
                port.setBaudRate(port.baudRate);
            } catch (Throwable error) {
                // setBaudRate reports I/O failures unchecked; the port is released either way.
                port.close();
                throw error;
            }
        }
        return port;
    }

    @Override
    public Object call() throws IOException, InterruptedException {
        RadioSession radioSession = (RadioSession) this.session;
        UsbManager manager = (UsbManager) this.usbManager;
        UsbDevice usbDevice = (UsbDevice) this.device;
        String port = (String) this.portName;
        ThrowingFunction function = (ThrowingFunction) this.owner;
        RadioSession3 state = radioSession.core.session;
        state.requireOwnerThread("acquired");
        // An empty port name is reported as an I/O error before any lock is taken.
        if (port.isEmpty()) {
            SpotClient.raiseIo("No radio USB control device is selected.");
            return null;
        }
        RadioControl2 control;
        // The open transport is reused only when it was opened for the same port name. This check
        // runs outside the lock.
        if (state.transport != null && port.equals(state.controllerName)) {
            control = state.transport;
        } else {
            state.lock.markActive();
            try {
                // Any previous controller is closed before the new one is opened, under the lock.
                state.closeController();

                AudioProfile defaultProfile = RigAudioProfiles.ic718Profile;

                if (!UsbCatPort.hasCatInterfaces(usbDevice)) {
                    throw new IOException("Selected USB device is not a supported serial transport.");
                }
                AudioProfile profile = RigAudioProfiles.unknownProfile;

                UsbCatPort catPort = openCatPort(usbDevice, manager);
                try {
                    // the factory can throw IOException without declaring it
                    if (false) {
                        throw (IOException) null;
                    }
                    // Session state is updated only after the factory succeeds. On failure the new
                    // port is closed and the error rethrown, leaving the old controller closed.
                    control = profile.factory.resolve(catPort);
                    state.controller = catPort;
                    state.transport = control;
                    state.controllerName = port;
                    state.state = control.getModel();
                    state.logger.write("Radio session opened persistent " + state.state.label + " controller and control transport: " + port);
                } catch (IOException | RuntimeException error) {
                    catPort.close();
                    throw error;
                }
            } finally {
                state.lock.markIdle();
            }
        }
        // The function receives the chosen transport whether it was reused or newly opened.
        return function.apply(new RuntimeServiceHub(12, control, new SelectingSupplier(radioSession, 1)));
    }

    @Override
    public void run() {
        QsoTransmitter transmitter = (QsoTransmitter) this.session;
        AtomicReference portResult = (AtomicReference) this.usbManager;
        UsbDevice usbDevice = (UsbDevice) this.device;
        PreparedQso prepared = (PreparedQso) this.portName;
        RecordCallback callback = (RecordCallback) this.owner;
        // The device description is stored before the QSO is recorded.
        portResult.set((String) transmitter.audioEngine.requestDevice(usbDevice, new ActionDispatcher(11, transmitter)));
        AppSupport support = transmitter.qsoContext;
        FtMode mode = prepared.target.mode;
        long startTime = prepared.startTime;
        // The transmit context's launch gate has no record of its own: the screen's clock host records it.
        ((ClockHost) ((MainActivityBridge) support.primary).activity.controllers.clockHost).record(mode, startTime, "QSO", callback);
    }

    /**
     * The cancel check of a QSO transmission's playback (QsoTransmitter builds it with itself, the
     * transmission's TransmitState, its review, trace and prepared QSO): true, so the playback
     * stops, once that transmission has been cancelled.
     */
    @Override
    public boolean isActive() {
        return ((TransmitState) this.usbManager).isCanceled();
    }

}
