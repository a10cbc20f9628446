package app.belleto.app;

/** Model-neutral rendering boundary for radio diagnostics. */
interface RadioDiagnostics {
    String mode();
    /**
     * A null transmitting means the state is unknown. The shown implementation renders it as "?".
     */
    String stateText(Boolean transmitting);
    String receiverText(RadioModel model);
    String safetyText();
}
