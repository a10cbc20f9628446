/*
 * Holds transmission off, with a reason, until an explicit operator action authorizes it; while
 * nothing is held every authorize call passes.
 */
package app.belleto.app;

final class ActivatorTxGate {
    private boolean held;
    private String reason = "";

    synchronized void hold(String reason) {
        held = true;
        this.reason = reason == null ? "" : reason.trim();
    }

    synchronized boolean isHeld() {
        return held;
    }

    synchronized String reason() {
        return reason;
    }

    synchronized boolean authorize(boolean explicitOperatorAction, String action) {
        if (!held) return true;
        // Automatic requests are refused while held; an explicit action releases the hold and
        // clears the reason.
        if (!explicitOperatorAction) return false;
        held = false;
        reason = "";
        return true;
    }
}
