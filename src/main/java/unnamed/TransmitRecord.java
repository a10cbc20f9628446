package unnamed;

import java.util.Objects;

/**
 * One message this station transmitted, kept in the activity's short list of recent transmits:
 * the text, the mode, when it went out (whole seconds), the audio offset and the dial frequency
 * (0 when the band state was unknown).
 */
public final class TransmitRecord {
    public final String text;
    public final FtMode mode;
    public final long timeSeconds;
    public final int offsetHz;
    public final long dialFrequencyHz;

    public TransmitRecord(String text, FtMode mode, long timeSeconds, int offsetHz, long dialFrequencyHz) {
        this.text = text == null ? "" : text;
        this.mode = mode;
        this.timeSeconds = timeSeconds;
        this.offsetHz = offsetHz;
        this.dialFrequencyHz = dialFrequencyHz;
    }

    /** The same message sent again: text, mode and frequency agree, whatever the time. */
    public boolean matches(TransmitRecord other) {
        return other != null && text.equals(other.text) && mode == other.mode && offsetHz == other.offsetHz
                && dialFrequencyHz == other.dialFrequencyHz;
    }

    /** The radio frequency of the signal: dial plus audio offset, or 0 without a dial frequency. */
    public long signalFrequencyHz() {
        return dialFrequencyHz <= 0L ? 0L : dialFrequencyHz + offsetHz;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TransmitRecord)) return false;
        TransmitRecord other = (TransmitRecord) o;
        return matches(other) && timeSeconds == other.timeSeconds;
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, mode, timeSeconds, offsetHz, dialFrequencyHz);
    }

    @Override
    public String toString() {
        return "TransmitRecord(text=" + text + ", mode=" + mode + ", timeSeconds=" + timeSeconds
                + ", offsetHz=" + offsetHz + ", dialFrequencyHz=" + dialFrequencyHz + ")";
    }
}
