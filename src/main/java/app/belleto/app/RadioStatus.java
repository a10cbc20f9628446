/*
 * Immutable snapshot of one radio poll: raw reply, frequency, model, firmware and transmit flag,
 * plus optional diagnostics and a preflight verdict. Nulls for reply, model, firmware and
 * preflight are replaced by defaults, while frequency, transmitting and diagnostics may stay null,
 * and each text method picks a fallback for them. withIdentity fills in identity fields from
 * another snapshot without touching the live readings.
 */
package app.belleto.app;

final class RadioStatus {
    final String rawReply;
    final Long frequencyHz;
    final RadioModel model;
    final String firmware;
    final Boolean transmitting;
    private final RadioDiagnostics diagnostics;
    private final RadioPreflightResult preflight;

    /**
     * Derives diagnostics from the CAT status through RadioOperatingDiagnostics and wraps the
     * transmit problem and warnings in a preflight result; radioStatus must not be null.
     */
    RadioStatus(CatClient.Status radioStatus, String transmitProblem,
                String preflightWarnings) {
        this(radioStatus.rawReply,
                radioStatus.frequencyHz,
                radioStatus.model,
                radioStatus.firmware,
                radioStatus.transmitting,
                RadioOperatingDiagnostics.from(radioStatus),
                new RadioPreflightResult(transmitProblem, preflightWarnings));
    }

    RadioStatus(String rawReply, Long frequencyHz, RadioModel model,
                String firmware, Boolean transmitting,
                RadioDiagnostics diagnostics, RadioPreflightResult preflight) {
        this.rawReply = rawReply != null ? rawReply : "";
        this.frequencyHz = frequencyHz;
        this.model = model != null ? model : RadioModel.UNKNOWN;
        this.firmware = firmware != null ? firmware : "";
        this.transmitting = transmitting;
        this.diagnostics = diagnostics;
        // A missing preflight becomes one built with "radio state unverified" as its problem and
        // "none" as its warnings.
        this.preflight = preflight != null ? preflight
                : new RadioPreflightResult("radio state unverified", "none");
    }

    String mode() {
        return diagnostics == null ? "" : diagnostics.mode();
    }

    /**
     * Example: firmware "1.2", 14074000 Hz, transmitting false and a 2400 Hz filter give "<label>
     * 1.2 / 14074000 Hz / RX / FW 2400 Hz". The filter part appears only for
     * RadioOperatingDiagnostics.
     */
    String summary() {
        StringBuilder out = new StringBuilder(model.label);
        if (!firmware.isEmpty()) out.append(" ").append(firmware);
        out.append(" / ")
                .append(frequencyHz == null ? "frequency unknown" : frequencyHz + " Hz");
        if (transmitting != null) out.append(" / ").append(transmitting ? "TX" : "RX");
        if (diagnostics instanceof RadioOperatingDiagnostics) {
            Integer filter = ((RadioOperatingDiagnostics) diagnostics).filterWidthHz;
            if (filter != null) out.append(" / FW ").append(filter).append(" Hz");
        }
        return out.toString();
    }

    /**
     * Without diagnostics, a null transmit flag reads "state unavailable" and any other value
     * reads TX or RX.
     */
    String stateText() {
        return diagnostics == null
                ? transmitting == null ? "state unavailable"
                        : (transmitting ? "TX" : "RX")
                : diagnostics.stateText(transmitting);
    }

    String receiverText() {
        return diagnostics == null
                ? "Not available on " + model.label
                : diagnostics.receiverText(model);
    }

    String safetyText() {
        return diagnostics == null
                ? "Driver did not report safety details"
                : diagnostics.safetyText();
    }

    boolean isOperationallyConfigured() { return preflight.accepted(); }

    String operationalProblem() { return preflight.blockingProblem(); }

    String configurationWarnings() { return preflight.warnings(); }
    /**
     * Keeps this snapshot's frequency, transmit flag, diagnostics and preflight. It takes the
     * identity's reply only when this one is empty, its model only when this one is UNKNOWN, and
     * its firmware whenever that firmware is non-empty.
     */
    RadioStatus withIdentity(RadioStatus identity) {
        if (identity == null) return this;
        return new RadioStatus(
                rawReply != null && !rawReply.isEmpty()
                        ? rawReply : identity.rawReply,
                frequencyHz,
                model == RadioModel.UNKNOWN ? identity.model : model,
                identity.firmware.isEmpty() ? firmware : identity.firmware,
                transmitting,
                diagnostics,
                preflight);
    }
}
