/*
 * Six Outcome fields, one per radio setting, with helpers that format each outcome and check
 * whether all six are active.
 */
package unnamed;

/**
 * Outcome of each radio setting after a restore attempt.
 */
public final class RadioStatusReport {
    public final Outcome service;
    public final Outcome rxStatus;
    public final Outcome frequency;
    public final Outcome mode;
    public final Outcome power;
    public final Outcome tuner;

    public RadioStatusReport(
            Outcome service,
            Outcome rxStatus,
            Outcome frequency,
            Outcome mode,
            Outcome power,
            Outcome tuner) {
        this.service = service;
        this.rxStatus = rxStatus;
        this.frequency = frequency;
        this.mode = mode;
        this.power = power;
        this.tuner = tuner;
    }

    /** Formats a status name, followed by its detail text in parentheses when present. */
    public static String formatState(Outcome status) {
        int code = status.code;
        // Codes 1 to 4 map to RESTORED, POLICY_PRESERVED, NOT_APPLICABLE and FAILED; any other
        // code gives the text "null".
        String base = code != 1 ? code != 2 ? code != 3 ? code != 4 ? "null" : "FAILED" : "NOT_APPLICABLE" : "POLICY_PRESERVED" : "RESTORED";
        // Detail text is added only when non-empty, so an empty text yields the bare name, such as
        // RESTORED.
        return base + (status.text.isEmpty() ? "" : CodeUtils.concatThree(" (", status.text, ")"));
    }

    public final boolean isComplete() {
        // The report is complete only when all six outcomes are active; the && chain stops at the
        // first one that is not.
        return service.isActive() && rxStatus.isActive() && frequency.isActive() && mode.isActive() && power.isActive() && tuner.isActive();
    }

    /** Returns a one-line summary of all components. */
    public final String summary() {
        return "service=" + formatState(service)
                + ", RX=" + formatState(rxStatus)
                + ", frequency=" + formatState(frequency)
                + ", mode=" + formatState(mode)
                + ", power=" + formatState(power)
                + ", tuner=" + formatState(tuner);
    }

}
