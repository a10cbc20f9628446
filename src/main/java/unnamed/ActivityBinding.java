package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.view.Window;
import android.widget.Button;

import app.belleto.app.MainActivity;

/**
 * Binds a MainActivityBridge, and the activity behind it, to the panels, tasks and dialogs that
 * only need to log, show a message, read the clock or post work to the UI. Each method hands on to
 * the bridge, so the bridge's kind decides where a message lands.
 */
public final class ActivityBinding implements StatusLogger {
    public final MainActivityBridge bridge;
    /** The same bridge, under the name the view code reads it by. */
    public final MainActivityBridge parent;
    public final MainActivity activity;
    /** The activity again, under the names the logbook and settings code read it by. */
    public final MainActivity owner;
    public final MainActivity root;
    /** The clock host of the operating screen; null for a binding made without one. */
    public final ClockHost host;
    public final int kind;

    public ActivityBinding(MainActivityBridge bridge, int kind) {
        this.bridge = bridge;
        this.parent = bridge;
        this.activity = bridge.activity;
        this.owner = bridge.activity;
        this.root = bridge.activity;
        this.host = null;
        this.kind = kind;
    }

    public ActivityBinding(MainActivityBridge bridge, ClockHost host) {
        this.bridge = bridge;
        this.parent = bridge;
        this.activity = bridge.activity;
        this.owner = bridge.activity;
        this.root = bridge.activity;
        this.host = host;
        this.kind = bridge.kind;
    }

    public void logMessage(String message) {
        bridge.logMessage(message);
    }

    public void log(String message) {
        bridge.logByKind(message);
    }

    public void logLine(String message) {
        bridge.logByKind(message);
    }

    public void logEvent(String message) {
        bridge.logByKind(message);
    }

    public void logUi(String message) {
        bridge.logByKind(message);
    }

    public void appendLog(String message) {
        bridge.logByKind(message);
    }

    public void record(String message) {
        bridge.logInfoToFile(message);
    }

    public void report(String message) {
        bridge.logInfoToFile(message);
    }

    public void logStatus(String message) {
        bridge.logStatus(message);
    }

    public void logWarning(String message) {
        bridge.logWarning(message);
    }

    public void logError(String message) {
        bridge.logWarning(message);
    }

    public void showStatus(String message) {
        bridge.logStatus(message);
    }

    public void postStatus(String message) {
        bridge.postMessage(message);
    }

    public void showNotice(String message) {
        bridge.logSystem(message);
    }

    public void announce(String message) {
        bridge.logSystem(message);
    }

    public void showMessage(String message) {
        bridge.showToast(message, false);
    }

    public void showAlert(String message) {
        bridge.showToast(message, true);
    }

    public void showWarning(String message) {
        bridge.logWarning(message);
        bridge.showToast(message, true);
    }

    public void showError(String message) {
        bridge.logWarning(message);
        bridge.showToast(message, true);
    }

    public long nowMs() {
        return bridge.getClockMillis();
    }

    public long nowMillis() {
        return bridge.getClockMillis();
    }

    public long clockMillis() {
        return bridge.getClockMillis();
    }

    public long currentMillis() {
        return bridge.getClockMillis();
    }

    public long currentTime() {
        return bridge.getClockMillis();
    }

    public long getTimeMillis() {
        return bridge.getClockMillis();
    }

    public long now() {
        return bridge.getClockMillis();
    }

    public String formatTime(long millis) {
        return bridge.formatTimestamp(millis);
    }

    public String formatStamp(long millis) {
        return bridge.formatTimestamp(millis);
    }

    public String timestampFor(long millis) {
        return bridge.formatTimestamp(millis);
    }

    public FtMode currentMode() {
        return bridge.getCurrentMode();
    }

    public FtMode digitalMode() {
        return bridge.getCurrentMode();
    }

    public FtMode mode() {
        return bridge.getCurrentMode();
    }

    public Band getBand() {
        return bridge.getCurrentBand();
    }

    public String deviceKey(UsbDevice device) {
        return bridge.getUsbDeviceKey(device);
    }

    public String deviceIdentity(UsbDevice device) {
        return bridge.getUsbDeviceId(device);
    }

    public void post(Runnable task) {
        bridge.postToUi(task);
    }

    public void postTask(Runnable task) {
        bridge.postToUi(task);
    }

    public void enqueue(Runnable task) {
        bridge.postToUi(task);
    }

    public void refresh() {
        bridge.refreshPanels();
    }

    public void refreshAll() {
        bridge.refreshPanels();
    }

    public void refreshPanels() {
        bridge.refreshPanels();
    }

    public void refreshControls() {
        bridge.refreshOperatingPanels();
    }

    public void refreshStation() {
        bridge.refreshRadioDisplay();
    }

    public void refreshState() {
        bridge.refreshRadioState();
    }

    public void trackDialog(AlertDialog dialog) {
        bridge.setActiveDialog(dialog);
    }

    public void registerDialog(AlertDialog dialog) {
        bridge.setActiveDialog(dialog);
    }

    public void register(AlertDialog dialog) {
        bridge.setActiveDialog(dialog);
    }

    /**
     * Gives a shown dialog the app's colours: the card background, the positive button in the
     * accent style and the other buttons in the neutral one.
     */
    public void styleDialog(AlertDialog dialog) {
        ThemeColors theme = ThemeColors.a(activity);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(theme.cardBackground));
        }
        ButtonStyler styler = new ButtonStyler(theme, activity.getResources().getDisplayMetrics().density);
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int which : buttons) {
            Button button = dialog.getButton(which);
            if (button != null) {
                styler.styleButton(button, which == DialogInterface.BUTTON_POSITIVE);
            }
        }
    }

    public void runOnUi(Runnable task) {
        bridge.runOnUi(task);
    }

    public void warn(String message) {
        bridge.logWarning(message);
    }

    public void show(String message) {
        bridge.showMessage(message);
    }

    /** The activity the log is kept for now: the normal log or the running activation. */
    public Activation currentActivation() {
        return bridge.getQsoRecord();
    }

    public Activation activeActivation() {
        return bridge.getQsoRecord();
    }

    public void refreshOperatingView() {
        bridge.refreshOperatingView();
    }

    /** A button in the app's neutral style. */
    public void styleButton(Button button) {
        new ButtonStyler(ThemeColors.a(activity), activity.getResources().getDisplayMetrics().density)
                .styleButton(button, false);
    }

    public boolean isNetworkAvailable() {
        return isOnline();
    }

    /** Whether the active network reaches the Internet (validated), as the spot polling needs. */
    public boolean isOnline() {
        return new AndroidEnvProbe(activity, 0).hasValidatedNetwork();
    }

    public boolean isOperating() {
        return bridge.isTxBusy();
    }

    public void stopSnapshot() {
        bridge.stopRadioPolling();
    }
}
