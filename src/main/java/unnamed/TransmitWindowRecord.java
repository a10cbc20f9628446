package unnamed;

/**
 * The identity of one transmit window: who sent, in which mode, the slot start, the dial frequency
 * and the audio offset. id() is the stable text kept in the settings for the chosen windows.
 */
public record TransmitWindowRecord(String callsign, FtMode mode, long slotStartMillis,
                                   long dialFrequencyHz, int audioOffsetHz) {

    public String id() {
        return callsign + "|" + (mode == null ? "" : mode.label) + "|" + slotStartMillis + "|"
                + dialFrequencyHz + "|" + audioOffsetHz;
    }

    /** Orders by slot start, then mode, frequency, offset and callsign, so ties never depend on list order. */
    public int compareWith(TransmitWindowRecord other) {
        int compare = Long.compare(slotStartMillis, other.slotStartMillis);
        if (compare != 0) return compare;
        compare = Integer.compare(mode == null ? -1 : mode.ordinal(), other.mode == null ? -1 : other.mode.ordinal());
        if (compare != 0) return compare;
        compare = Long.compare(dialFrequencyHz, other.dialFrequencyHz);
        if (compare != 0) return compare;
        compare = Integer.compare(audioOffsetHz, other.audioOffsetHz);
        if (compare != 0) return compare;
        return callsign.compareTo(other.callsign);
    }
}
