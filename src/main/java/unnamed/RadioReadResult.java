package unnamed;

/**
 * What a manual-QSO frequency read gave: the radio's dial frequency in Hz, or null when no read
 * ran (no idle connected rig, the read was refused, or the connection changed meanwhile).
 */
public final class RadioReadResult {
    public final Long frequencyHz;

    public RadioReadResult(Long frequencyHz) {
        this.frequencyHz = frequencyHz;
    }

    public boolean hasFrequency() {
        return frequencyHz != null;
    }
}
