/*
 * Copies the diagnostic fields of a CatClient.Status into an immutable object and renders them as
 * three one-line summaries joined by " · ". A null field stands for a value the radio did not
 * report and is usually shown as "?". mode and rxVfo are stored as empty strings instead of null.
 * lcdText is kept but none of the renderers here use it.
 */
package app.belleto.app;

/** Subset of CAT status fields rendered as radio diagnostics. */
final class RadioOperatingDiagnostics implements RadioDiagnostics {
    final Integer ritHz;
    final Boolean ritEnabled;
    final Boolean xitEnabled;
    final Boolean split;
    private final String mode;
    final String rxVfo;
    final Integer filterWidthHz;
    final Integer sideband;
    final Boolean voxEnabled;
    final Integer riseThreshold;
    final Integer fallThreshold;
    final Integer txSource;
    final Integer sMeterDb;
    final Integer agcAttenuationDb;
    final Integer rfGainDb;
    final Boolean catTimeoutEnabled;
    final Integer catTimeoutSeconds;
    final String lcdText;

    RadioOperatingDiagnostics(Integer ritHz, Boolean ritEnabled,
        Boolean xitEnabled, Boolean split, String mode, String rxVfo,
        Integer filterWidthHz, Integer sideband, Boolean voxEnabled,
        Integer riseThreshold, Integer fallThreshold, Integer txSource,
        Integer sMeterDb, Integer agcAttenuationDb, Integer rfGainDb,
        Boolean catTimeoutEnabled, Integer catTimeoutSeconds, String lcdText) {
        this.ritHz = ritHz; this.ritEnabled = ritEnabled;
        // Replacing null with "" lets stateText call mode.isEmpty() and compare rxVfo without null
        // checks.
        this.xitEnabled = xitEnabled; this.split = split; this.mode = mode == null ? "" : mode;
        this.rxVfo = rxVfo == null ? "" : rxVfo;
        this.filterWidthHz = filterWidthHz; this.sideband = sideband;
        this.voxEnabled = voxEnabled; this.riseThreshold = riseThreshold;
        this.fallThreshold = fallThreshold; this.txSource = txSource;
        this.sMeterDb = sMeterDb; this.agcAttenuationDb = agcAttenuationDb;
        this.rfGainDb = rfGainDb; this.catTimeoutEnabled = catTimeoutEnabled;
        this.catTimeoutSeconds = catTimeoutSeconds; this.lcdText = lcdText != null ? lcdText : "";
    }

    /**
     * status must be non-null. Its fields are copied in constructor order, so a new field has to
     * be added in both places.
     */
    static RadioOperatingDiagnostics from(CatClient.Status status) {
        return new RadioOperatingDiagnostics(status.ritHz, status.ritEnabled,
            status.xitEnabled, status.split, status.mode, status.rxVfo,
            status.filterWidthHz, status.sideband, status.voxEnabled,
            status.riseThreshold, status.fallThreshold, status.txSource,
            status.sMeterDb, status.agcAttenuationDb, status.rfGainDb,
            status.catTimeoutEnabled, status.catTimeoutSeconds, status.lcdText);
    }
@Override
public String mode() { return mode; }

@Override
public String stateText(Boolean transmitting) {
    // RIT treats a null ritEnabled as off rather than "?", and shows the offset only when it is
    // known. For example, transmitting false, split false, ritEnabled true, ritHz 50, xitEnabled
    // null, rxVfo "1", an empty mode and filterWidthHz 2400 give "RX · simplex · RIT 50 Hz · XIT ?
    // · VFO B · mode ? · FW 2400".
    return (transmitting == null ? "?" : transmitting ? "TX" : "RX") + " · "
        + (split == null ? "split ?" : split ? "split" : "simplex") + " · RIT "
        + (ritEnabled != null && ritEnabled ? (ritHz == null ? "on" : ritHz + " Hz") : "off")
        + " · XIT " + (xitEnabled == null ? "?" : xitEnabled ? "on" : "off")
        + " · VFO " + ("0".equals(rxVfo) ? "A" : "1".equals(rxVfo) ? "B" : "?")
        + " · mode " + (mode.isEmpty() ? "?" : mode)
        + (filterWidthHz == null ? "" : " · FW " + filterWidthHz);
}

@Override
public String receiverText(RadioModel model) {
    // The whole line is replaced only when all three receiver values are missing; otherwise each
    // missing value shows as "?".
    if (sMeterDb == null && agcAttenuationDb == null && rfGainDb == null)
        return "Not available on " + model.label;
    return "S " + (sMeterDb == null ? "?" : sMeterDb + " dB")
        + " · AGC " + (agcAttenuationDb == null ? "?" : agcAttenuationDb + " dB")
        + " · RF " + (rfGainDb == null ? "?" : rfGainDb + " dB");
}

@Override
public String safetyText() {
    // A txSource of 0 is rendered as the USB source, and any other number is shown as is.
    String source = txSource == null ? "USB source ?" : txSource == 0
        ? "USB source" : "TX source " + txSource;
    // With the timeout enabled but no seconds reported, this yields "timeout on"; with 30 seconds
    // it yields "timeout 30s".
    String timeout = catTimeoutEnabled == null ? "timeout ?"
        : catTimeoutEnabled ? "timeout " + (catTimeoutSeconds == null
            ? "on" : catTimeoutSeconds + "s") : "timeout off";
    // A sideband of 0 is reported as the USB sideband being selected, and any other value as NOT
    // selected.
    return "USB sideband " + (sideband == null ? "?"
        : sideband == 0 ? "selected" : "NOT selected")
        + " · VOX " + (voxEnabled == null ? "?" : voxEnabled ? "ON" : "off")
        + " · rise/fall " + (riseThreshold == null ? "?" : riseThreshold)
        + "/" + (fallThreshold == null ? "?" : fallThreshold)
        + " · " + source + " · " + timeout;
}
}
