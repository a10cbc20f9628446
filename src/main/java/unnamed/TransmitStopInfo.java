package unnamed;

/**
 * Why the transmit watchdog stopped the transmitter, as the stop alert shows it: the reason text
 * ("SWR ..." or "No RF output ..."), its severity (3 for an SWR trip), the SWR limit in force, the
 * last meter readings, the audio frequency the radio was driven with, and the radio model (the
 * IC-7300's TX filter explains a missing output at the edges of the passband).
 */
public final class TransmitStopInfo {
    public final String reason;
    public final int severity;
    public final double swrLimit;
    public final MeterReadings readings;
    public final int audioFrequencyHz;
    public final RigModel rig;
    // The trip's generation: the acknowledgment counter's run count once the trip latched it, which
    // the operator's acknowledgment must still match.
    public final long generation;

    public TransmitStopInfo(String reason, int severity, double swrLimit, MeterReadings readings,
            int audioFrequencyHz, RigModel rig, long generation) {
        this.reason = reason == null ? "" : reason;
        this.severity = severity;
        this.swrLimit = swrLimit;
        this.readings = readings;
        this.audioFrequencyHz = audioFrequencyHz;
        this.rig = rig;
        this.generation = generation;
    }

    @Override
    public String toString() {
        return "TransmitStopInfo(reason=" + reason + ", severity=" + severity + ", swrLimit=" + swrLimit
                + ", audioFrequencyHz=" + audioFrequencyHz + ", rig=" + rig + ")";
    }
}
