package unnamed;

import app.belleto.app.MainPanelController;

/**
 * Starts, changes and closes the current activation for the activity: host is the activity's
 * bridge, context the app support that does the work, detail the task runner the background
 * steps go through. active is set while a change runs and closing while the activation is being
 * closed out; no second change starts meanwhile.
 */
public final class ActivationController {
    public final Object host;
    public final Object context;
    public final Object detail;
    public Object helper;
    public boolean active;
    public boolean closing;
    /** The last status line set, such as a log service's state for one QSO. */
    public String status;

    public ActivationController(Object host, Object context, Object detail) {
        this.host = host;
        this.context = context;
        this.detail = detail;
    }

    public boolean isClosing() {
        return closing;
    }

    /** The closeout still runs; the same as isClosing, under the name the station actions use. */
    public boolean isPending() {
        return closing;
    }

    public boolean isBusy() {
        return active || closing;
    }

    /** True, with a message to the user, while another change or the closeout still runs. */
    public boolean rejectIfBusy() {
        if (!isBusy()) {
            return false;
        }
        ((MainActivityBridge) host).showMessage(closing
                ? "The activation is being closed; try again when it has finished."
                : "Another activation change is still in progress.");
        return true;
    }

    /**
     * The closeout of activation has been stored as saved, and the normal log is the current one
     * again: the end is shown and kept as the status line, and the operating panels and status
     * bar are redrawn without the activation, and so is the ACTIVATION page where it is shown.
     */
    public void finishActivation(Activation activation, Activation saved) {
        MainActivityBridge bridge = (MainActivityBridge) host;
        Activation ended = saved != null ? saved : activation;
        String line = "Activation ended: " + ended.label();
        this.status = line;
        bridge.showMessage(line);
        bridge.refreshOperatingPanels();
        bridge.refreshStatus();
        // The strip's activity chip follows the End at once.
        ((MainPanelController) bridge.activity.services.panelController).refreshStatus();
        bridge.activity.qsoActionPanel.refreshQueueList();
    }

    /** Keeps the status line and shows it where the host is a text view. */
    public void updateStatus(String status) {
        this.status = status;
        if (host instanceof android.widget.TextView) {
            ((android.widget.TextView) host).setText(status);
        }
    }

    /** The id of the device audio was last routed to, null when unrouted or not yet reported. */
    public Integer routedDeviceId;
    /** A description of that device, "(unrouted)" when nothing is routed. */
    public String routedDeviceDescription;

    /**
     * Notes a routed-device change reported while the controller is active. Returns whether the
     * change was handled here; when it was not, the caller reapplies the requested routing. The
     * controller only records the device, so it always leaves the routing to the caller.
     */
    public boolean onDeviceChanged(Integer deviceId, String description) {
        this.routedDeviceId = deviceId;
        this.routedDeviceDescription = description;
        return false;
    }
}
