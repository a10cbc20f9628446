/*
 * Validates the typed TX audio offset: it strips commas, requires an integer, and requires a value
 * from 200 Hz up to a maximum that depends on the mode. Each failure throws
 * IllegalArgumentException with a message meant for the operator.
 */
package app.belleto.app;

/** Small pure validator for the operator TX audio-offset field. */
final class TxAudioOffset {

    static final int MIN_HZ = 200;
    static final int MAX_HZ = 3000;

    private TxAudioOffset() {}

    static int maximum(DigitalMode mode) {
        // Leave room for the signal's occupied bandwidth below MAX_HZ.
        return MAX_HZ - (mode == DigitalMode.FT4 ? 90 : 50);
    }

    static int parse(String raw, DigitalMode mode) {
        // " 1,500 " becomes "1500" and passes; FT4 allows up to 2910 Hz and other modes up to 2950
        // Hz.
        String trimmed = (raw == null ? "" : raw.trim()).replace(",", "");
        if (trimmed.isEmpty()) throw new IllegalArgumentException("Enter a TX offset");
        int value;
        try {
            value = Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Enter the audio offset in Hz, such as 1500");
        }
        int maximum = maximum(mode);
        if (value < MIN_HZ || value > maximum) {
            throw new IllegalArgumentException(
                    "Offset must be between " + MIN_HZ + " and " + maximum + " Hz");
        }
        return value;
    }
}
