/*
 * Pairs a QsoLogEntry with a reason and an OperatingMode; a null reason becomes "operator
 * confirmation" and a null mode becomes HUNTER.
 */
package app.belleto.app;

final class PendingQsoLog {
    final QsoLogEntry entry;
    final String reason;
    final OperatingMode sourceMode;

    PendingQsoLog(QsoLogEntry entry, String reason, OperatingMode sourceMode) {
        this.entry = entry;
        this.reason = reason == null ? "operator confirmation" : reason;
        this.sourceMode = sourceMode == null ? OperatingMode.HUNTER : sourceMode;
    }
}
