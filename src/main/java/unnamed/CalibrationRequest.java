/*
 * Holds the parameters of one calibration request, normalized at construction: a null label,
 * detail or note becomes empty, sampleCount is clamped, and the port comes from the rig's
 * settings.
 */
package unnamed;

public final class CalibrationRequest {
    public final DecodeJob rig;
    public final PortSettings port;
    public final long frequencyHz;
    public final int toneHz;
    public final String label;
    public final String detail;
    public final String mode;
    public final String note;
    public final int attempts;
    public final int sampleCount;
    public final int minLevel;
    public final int maxLevel;

    public CalibrationRequest(
            DecodeJob rig,
            long frequencyHz,
            String label,
            String detail,
            String mode,
            String note,
            int attempts,
            int sampleCount,
            int minLevel,
            int maxLevel) {
        this.rig = rig;
        port = rig.settings;
        this.frequencyHz = frequencyHz;
        // Both bounds of the clamp use 2500, so toneHz is always 2500.
        toneHz = Math.max(650, Math.min(2500, 2500));
        this.label = label == null ? "" : label;
        this.detail = detail == null ? "" : detail;
        this.mode = mode;
        this.note = note == null ? "" : note;
        this.attempts = attempts;
        // Clamped to 50..125: 200 becomes 125 and 10 becomes 50.
        this.sampleCount = Math.max(50, Math.min(125, sampleCount));
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
    }
}
