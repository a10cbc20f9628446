/*
 * Text views read the snapshot. getStateLabel prefers the details object and otherwise falls back
 * to TX or RX from the transmitting flag. describe joins the rig model label, variant, frequency,
 * TX/RX, an SWR-lock marker and a RadioStatusSummary firmware value, separated by " / ". merge
 * fills an empty model string or an UNKNOWN rig model from another snapshot and takes the other's
 * variant when it is non-empty. All other fields come from this snapshot.
 */
package unnamed;

/*
 * Immutable radio state snapshot. The constructor replaces null model, variant, rig model
 * and verification with defaults; the other fields may be null.
 */
public final class RadioStatus2 {
    public final String model;
    public final Long frequency;
    public final RigModel mode;
    public final String variant;
    public final Boolean transmitting;
    public final Boolean swrLocked;
    public final RadioStateDetails details;
    public final AdifMode verification;

    public RadioStatus2(final String model, final Long frequency, final RigModel mode, final String variant, final Boolean transmitting, final Boolean swrLocked, final RadioStateDetails details, final AdifMode verification) {
        this.model = ((model != null) ? model : "");
        this.frequency = frequency;
        this.mode = ((mode != null) ? mode : RigModel.UNKNOWN);
        this.variant = ((variant != null) ? variant : "");
        this.transmitting = transmitting;
        this.swrLocked = swrLocked;
        this.details = details;
        this.verification = ((verification != null) ? verification : new AdifMode(6, "radio state unverified", "none"));
    }

    /**
     * Only the exact blocking reason "none" counts as no error, and the comparison is
     * case-sensitive.
     */
    public boolean hasNoError() {
        return "none".equals(this.verification.reason);
    }

    public String getDetailText() {
        final RadioStateDetails d = this.details;
        // With no details the text is empty, never null from this branch.
        return (d == null) ? "" : d.getMode();
    }

    public String getStateLabel() {
        final RadioStateDetails d = this.details;
        final Boolean transmitting = this.transmitting;
        if (d == null) {
            if (transmitting == null) {
                return "state unavailable";
            }
            // With no details, only a null transmitting flag gives "state unavailable"; otherwise
            // the flag's value picks TX or RX.
            return (transmitting ? "TX" : "RX");
        } else {
            return d.describeTransmit(transmitting);
        }
    }

    public String describe() {
        final StringBuilder sb = new StringBuilder(this.mode.label);
        if (!this.variant.isEmpty()) {
            sb.append(" ").append(this.variant);
        }
        // For example, label "X", an empty variant, frequency 14074000 and transmitting false give
        // "X / 14074000 Hz / RX".
        sb.append(" / ").append((this.frequency == null) ? "frequency unknown" : (this.frequency + " Hz"));
        if (this.transmitting != null) {
            sb.append(" / ").append(this.transmitting ? "TX" : "RX");
        }
        // A null swrLocked counts as not locked, so the marker appears only for TRUE.
        if (Boolean.TRUE.equals(this.swrLocked)) {
            sb.append(" / SWR PROTECTION LOCKED");
        }
        final RadioStateDetails details = this.details;
        // Only a RadioStatusSummary carries a firmware value; other detail types add nothing here.
        if (details instanceof RadioStatusSummary) {
            final Integer f = ((RadioStatusSummary) details).firmwareVersion;
            if (f != null) {
                sb.append(" / FW ").append(f).append(" Hz");
            }
        }
        return sb.toString();
    }

    public RadioStatus2 merge(final RadioStatus2 other) {
        if (other == null) {
            return this;
        }
        else {
            // Model and rig model favour this snapshot, but the variant favours the other one. A
            // null other returns this unchanged.
            return new RadioStatus2((this.model != null && !this.model.isEmpty()) ? this.model : other.model, this.frequency, (this.mode != RigModel.UNKNOWN) ? this.mode : other.mode, (!other.variant.isEmpty()) ? other.variant : this.variant, this.transmitting, this.swrLocked, this.details, this.verification);
        }
    }
}
