/*
 * Holds the spinner adapters for USB, receive and transmit devices with the shared RadioSession
 * and panel, and starts an InventoryRefresher whose RadioDeviceController is handed this object.
 * Closing the inventory closes that worker. Both helpers write to the panel's file log only when a
 * device list or enumeration error changes, so repeated refreshes of unchanged data log nothing.
 */
package unnamed;

import android.app.Activity;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.widget.ArrayAdapter;

import java.util.List;

public final class RadioInventory implements AutoCloseable {
    public final InventoryRefresher worker;
    public final UsbManager usbManager;
    public final RadioSession session;

    public final ArrayAdapter usbAdapter;
    public final ArrayAdapter rxAdapter;
    public final ArrayAdapter txAdapter;
    public final RadioPanelController panel;

    public String usbDiagnostics = "";
    public String rxFindings = "";
    public String txFindings = "";
    public DeviceSnapshot lastSnapshot;

    public RadioInventory(
            Activity activity,
            UsbManager usbManager,
            AudioManager audioManager,
            RadioSession inventoryStore,
            StyledSpinnerAdapter usbAdapter,
            StyledSpinnerAdapter audioAdapter,
            StyledSpinnerAdapter radioAdapter,
            RadioPanelController logger) {
        // Only the session and the three adapters are checked; the activity, managers and logger
        // are passed on unchecked.
        if (inventoryStore == null || usbAdapter == null || audioAdapter == null
                || radioAdapter == null) {
            ArgumentChecks.throwIllegalMessage("Radio inventory dependencies are required.");
            throw null;
        }
        this.usbManager = usbManager;
        this.session = inventoryStore;
        this.usbAdapter = usbAdapter;
        this.rxAdapter = audioAdapter;
        this.txAdapter = radioAdapter;
        this.panel = logger;
        this.worker = new InventoryRefresher(new RadioDeviceController(
                this, logger, activity, usbManager, audioManager, inventoryStore));
    }

    @Override
    public void close() {
        worker.close();
    }

    /**
     * Returns the newline-joined values so a caller can pass them back as previous; each entry is
     * logged only when force is set or the text changed. For example, previous "a\nb" with values
     * [a, b] and force false logs nothing and returns "a\nb". Null values log nothing and return
     * "".
     */
    public final String logAndJoin(String previous, List values, boolean force) {
        String currentJoined = values == null ? "" : String.join("\n", values);
        if (values != null && (force || !currentJoined.equals(previous))) for (String value : (List<String>) values) panel.host.host.logInfoToFile(value);
        return currentJoined;
    }

    /**
     * Stores the latest USB or audio enumeration error in the session and logs only transitions: a
     * new non-empty message is logged with an empty-inventory note, a change to empty logs
     * recovery, and a repeat logs nothing.
     */
    public final void recordInventoryChange(String message, boolean usb) {
        DeviceSessionState state = session.deviceState;
        if (message == null) message = "";
        String previous = (String) (usb ? state.usbDeviceSession : state.audioDeviceSession);
        if (!message.equals(previous)) {
            if (usb) state.usbDeviceSession = message;
            else state.audioDeviceSession = message;
            String subject = usb ? "USB" : "Audio";
            message = message.isEmpty() ? subject + " device enumeration recovered"
                : message + "; using an empty device inventory";
        } else message = "";
        if (!message.isEmpty()) panel.host.host.logInfoToFile(message);
    }

}
