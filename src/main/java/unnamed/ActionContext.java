package unnamed;

import java.util.List;

/**
 * One scan of the attached devices, as the radio setup screen shows it: the USB, receive and
 * transmit device lists (first, second and third of devices), the scan summaries, the labels and
 * detail texts for the pickers, the USB diagnostic lines and the findings on the audio routes.
 */
public final class ActionContext {
    public final LogbookRepository devices;
    public final String usbSummary;
    public final String audioSummary;
    public final List usbLabels;
    public final List usbDetails;
    public final List rxLabels;
    public final List txLabels;
    public final List usbDiagnostics;
    public final List rxFindings;
    public final List txFindings;

    public ActionContext(LogbookRepository devices, String usbSummary, String audioSummary,
            List usbLabels, List usbDetails, List rxLabels, List txLabels, List usbDiagnostics,
            List rxFindings, List txFindings) {
        this.devices = devices;
        this.usbSummary = usbSummary == null ? "" : usbSummary;
        this.audioSummary = audioSummary == null ? "" : audioSummary;
        this.usbLabels = usbLabels;
        this.usbDetails = usbDetails;
        this.rxLabels = rxLabels;
        this.txLabels = txLabels;
        this.usbDiagnostics = usbDiagnostics;
        this.rxFindings = rxFindings;
        this.txFindings = txFindings;
    }
}
