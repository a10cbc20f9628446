/*
 * Builds a radio's status text lines from a mode name, an optional raw signal reading, a PTT-ready
 * flag and an int mode: a transmit line, an audio line, a meter line and the mode name. Mode 0 and
 * every other mode value take separate switch branches. They differ only in the transmit line's
 * split wording and in the interface named on the audio line. The meter text and the mode name
 * come out the same in both branches.
 */
package unnamed;

public final class RigStatus implements RadioStateDetails {
    /**
     * Null means no reading was sampled, and describeMeters then names the rig model instead.
     */
    public final Integer signal;
    public final String modeName;
    public final boolean pttReady;

    public final int mode;


    public RigStatus(String modeName, Integer signal, boolean pttReady, int mode) {
        this.mode = mode;
        this.modeName = modeName;
        this.signal = signal;
        this.pttReady = pttReady;
    }


    @Override // RadioStateDetails
    public final String describeTransmit(Boolean enabled) {
        // The enabled argument is not read; only mode and pttReady choose the text.
        switch (this.mode) {
            case 0: {
                String prefix;
                if (this.pttReady) {
                    prefix = "RTS PTT ready";
                } else {
                    prefix = "PTT unavailable";
                }
                // With pttReady true and modeName "USB" this gives "RTS PTT ready · simplex · VFO
                // A · mode USB".
                return new StringBuilder(prefix)
                        .append(" \u00b7 simplex \u00b7 VFO A \u00b7 mode ")
                        .append(this.modeName)
                        .toString();
            }
            default: {
                String prefix;
                if (this.pttReady) {
                    prefix = "RTS PTT ready";
                } else {
                    prefix = "PTT unavailable";
                }
                // The layout matches mode 0 except that "split off" replaces "simplex".
                return new StringBuilder(prefix)
                        .append(" \u00b7 split off \u00b7 VFO A \u00b7 mode ")
                        .append(this.modeName)
                        .toString();
            }
        }
    }

    @Override // RadioStateDetails
    public final String describeAudio() {
        switch (this.mode) {
            case 0: {
                // A ready PTT names the USB audio path, while TX meters are reported as
                // unavailable in every case.
                if (this.pttReady) {
                    return "DigiRig RTS PTT \u00b7 external USB audio \u00b7 TX meters unavailable";
                }
                // Without PTT, both branches fall back to the same external-PTT notice.
                return "CAT PTT unavailable \u00b7 supported external PTT required \u00b7 TX meters unavailable";
            }
            default: {
                if (this.pttReady) {
                    return "CP210x RTS PTT \u00b7 external USB audio \u00b7 TX meters unavailable";
                }
                return "CAT PTT unavailable \u00b7 supported external PTT required \u00b7 TX meters unavailable";
            }
        }
    }

    @Override // RadioStateDetails
    public final String describeMeters(RigModel rigModel) {
        switch (this.mode) {
            case 0: {
                Integer num = this.signal;
                if (num != null) {
                    // The reading is shown as a raw count out of 255, so a signal of 120 gives
                    // "S-meter raw 120/255".
                    return "S-meter raw " + num + "/255";
                }
                // rigModel is read only on this path, so it must be non-null whenever signal is
                // null.
                return "S-meter not sampled on ".concat(rigModel.label);
            }
            default: {
                Integer num = this.signal;
                if (num != null) {
                    return "S-meter raw " + num + "/255";
                }
                return "S-meter not sampled on ".concat(rigModel.label);
            }
        }
    }

    @Override // RadioStateDetails
    public final String getMode() {
        // Both branches return modeName unchanged, including when it is null.
        switch (this.mode) {
            case 0: {
                return this.modeName;
            }
            default: {
                return this.modeName;
            }
        }
    }
}
