package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Formats protected radio status snapshots for explicit operator display. */
public final class RadioStatusSummary implements RadioStateDetails {
    /**
     * Every value is captured once at construction, and null marks a value the radio did not
     * report.
     */
    public final Integer ritHz;
    public final Integer signalLevel;
    public final Integer agcLevel;
    public final String modeName;
    public final String vfo;
    public final Integer firmwareVersion;
    public final Boolean voxEnabled;
    public final Integer riseTime;
    public final Integer fallTime;
    public final Integer usbSource;
    public final Integer rfGain;
    public final Integer timeoutSeconds;
    public final Integer usbSideband;

    /**
     * Captures immutable protected radio status values.
     *
     * @param ritHz RIT offset
     * @param ritEnabled RIT state
     * @param xitEnabled XIT state
     * @param splitEnabled split state
     * @param modeName mode label
     * @param vfo selected VFO code
     * @param firmwareVersion firmware version
     * @param usbSideband USB sideband selection
     * @param voxEnabled VOX state, or {@code null} when unknown
     * @param riseTime VOX rise, or {@code null} when unknown
     * @param fallTime VOX fall, or {@code null} when unknown
     * @param usbSource USB audio source
     * @param signalLevel meter level
     * @param agcLevel meter level
     * @param rfGain meter level
     * @param timeoutEnabled timeout state, or {@code null} when unknown
     * @param timeoutSeconds timeout duration, or {@code null} when unknown
     */
    public RadioStatusSummary(@Nullable final Integer ritHz, @Nullable final Boolean ritEnabled, @Nullable final Boolean xitEnabled, @Nullable final Boolean splitEnabled, @NonNull final String modeName, @NonNull final String vfo, @Nullable final Integer firmwareVersion, @Nullable final Integer usbSideband, @Nullable final Boolean voxEnabled, @Nullable final Integer riseTime, @Nullable final Integer fallTime, @Nullable final Integer usbSource, @Nullable final Integer signalLevel, @Nullable final Integer agcLevel, @Nullable final Integer rfGain, @Nullable final Boolean timeoutEnabled, @Nullable final Integer timeoutSeconds) {
        this.ritHz = ritHz;
        this.firmwareVersion = firmwareVersion;
        this.ritEnabled = ritEnabled;
        this.xitEnabled = xitEnabled;
        this.splitEnabled = splitEnabled;
        this.vfo = vfo;
        this.usbSideband = usbSideband;
        this.voxEnabled = voxEnabled;
        this.riseTime = riseTime;
        this.fallTime = fallTime;
        this.usbSource = usbSource;
        this.signalLevel = signalLevel;
        this.agcLevel = agcLevel;
        this.rfGain = rfGain;
        this.timeoutEnabled = timeoutEnabled;
        this.timeoutSeconds = timeoutSeconds;
        this.modeName = modeName;
    }

    @Nullable
    public final Boolean ritEnabled;
    @Nullable
    public final Boolean xitEnabled;
    @Nullable
    public final Boolean splitEnabled;
    @Nullable
    public final Boolean timeoutEnabled;

    /**
     * Formats transmit, split, RIT/XIT, VFO, mode and firmware state, marking unknown values.
     *
     * @param transmitting transmit state
     * @return status text with explicit unknown states
     */
    @NonNull
    @Override
    public final String describeTransmit(@Nullable final Boolean transmitting) {
        // Unknown values print "?", except RIT, which prints "off" when unknown or disabled. Only
        // VFO codes "0" and "1" map to A and B. For example, TX, split, RIT on at 120 Hz, XIT off,
        // VFO "0", mode "USB" and FW 5 gives "TX · split · RIT 120 Hz · XIT off · VFO A · mode USB
        // · FW 5".
        return (transmitting == null ? "?" : transmitting ? "TX" : "RX")
                + " · " + (splitEnabled == null ? "split ?" : splitEnabled ? "split" : "simplex")
                + " · RIT " + (ritEnabled == null || !ritEnabled ? "off" : ritHz == null ? "on" : ritHz + " Hz")
                + " · XIT " + (xitEnabled == null ? "?" : xitEnabled ? "on" : "off")
                + " · VFO " + ("0".equals(vfo) ? "A" : "1".equals(vfo) ? "B" : "?")
                + " · mode " + (modeName.isEmpty() ? "?" : modeName)
                + (firmwareVersion == null ? "" : " · FW " + firmwareVersion);
    }

    /** Formats USB sideband, VOX, audio source and timeout state. */
    @NonNull
    @Override
    public final String describeAudio() {
        // A source of 0 is the USB input, and any other number prints as a TX source.
        final String source = usbSource == null ? "USB source ?"
                : usbSource == 0 ? "USB source" : "TX source " + usbSource;
        // An enabled timeout with no duration prints "timeout on".
        final String timeout = timeoutEnabled == null ? "timeout ?"
                : timeoutEnabled ? "timeout " + (timeoutSeconds == null ? "on" : timeoutSeconds + "s")
                : "timeout off";
        // A sideband value of 0 means selected, and any other value prints "NOT selected".
        return "USB sideband " + (usbSideband == null ? "?" : usbSideband == 0 ? "selected" : "NOT selected")
                + " · VOX " + (voxEnabled == null ? "?" : voxEnabled ? "ON" : "off")
                + " · rise/fall " + (riseTime == null ? "?" : riseTime) + "/" + (fallTime == null ? "?" : fallTime)
                + " · " + source + " · " + timeout;
    }

    @Override
    public final String getMode() {
        return modeName;
    }

    /**
     * Formats the meter readings, or reports that none are available.
     *
     * @param model radio model named when no meter is available
     * @return meter text
     */
    @NonNull
    @Override
    public final String describeMeters(@NonNull final RigModel model) {
        final Integer rf = rfGain;
        final Integer agc = agcLevel;
        final Integer signal = signalLevel;
        // The not-available text appears only when all three readings are null. A partial set
        // prints "?" for the missing ones, so signal 12 alone gives "S 12 dB · AGC ? · RF ?".
        if (signal == null && agc == null && rf == null) {
            return "Not available on ".concat(model.label);
        }
        return "S " + (signal == null ? "?" : signal + " dB")
                + " · AGC " + (agc == null ? "?" : agc + " dB")
                + " · RF " + (rf == null ? "?" : rf + " dB");
    }
}
