package unnamed;

import java.util.Objects;

/**
 * The operating state as it stood when a station was selected: the station's own callsign, the
 * mode and dial frequency, the QSO partner with the QSO session's sequence, and whether the radio
 * was transmitting. A confirmation or a deferred selection goes ahead only while the state taken
 * at its start still equals the current one; any change in between asks the operator to select
 * the station again.
 */
public final class OperatingState {
    public final String operatorCallsign;
    public final FtMode mode;
    public final long dialFrequencyHz;
    public final String partnerCall;
    public final long qsoSequence;
    public final boolean transmitting;

    public OperatingState(String operatorCallsign, FtMode mode, long dialFrequencyHz, String partnerCall,
                          long qsoSequence, boolean transmitting) {
        this.operatorCallsign = operatorCallsign == null ? "" : operatorCallsign;
        this.mode = mode;
        this.dialFrequencyHz = dialFrequencyHz;
        this.partnerCall = partnerCall == null ? "" : partnerCall;
        this.qsoSequence = qsoSequence;
        this.transmitting = transmitting;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof OperatingState)) return false;
        OperatingState that = (OperatingState) other;
        return dialFrequencyHz == that.dialFrequencyHz
                && qsoSequence == that.qsoSequence
                && transmitting == that.transmitting
                && mode == that.mode
                && operatorCallsign.equals(that.operatorCallsign)
                && partnerCall.equals(that.partnerCall);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operatorCallsign, mode, dialFrequencyHz, partnerCall, qsoSequence, transmitting);
    }

    @Override
    public String toString() {
        return "OperatingState(call=" + operatorCallsign + ", mode=" + mode + ", dial=" + dialFrequencyHz
                + ", partner=" + partnerCall + ", seq=" + qsoSequence + ", tx=" + transmitting + ")";
    }
}
