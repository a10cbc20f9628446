/*
 * Holds one int per DecoderSetting, slotted by the setting's index. The no-argument constructor
 * fills every slot with its setting's default. withOption checks the value's range and returns a
 * new instance with a cloned array, so the receiver's array is left as it was. encode writes the
 * schema version and then every value, comma separated. equals and hashCode compare array
 * contents, so two instances holding the same numbers are equal.
 */
package unnamed;

import java.util.Arrays;

public final class DecoderOptions {
    static final int SCHEMA_VERSION = 1;
    public final int[] values;

    public DecoderOptions() {
        // The array is sized by the number of settings, so each setting's index must lie in
        // 0..count-1.
        values = new int[DecoderSetting.values().length];
        for (DecoderSetting setting : DecoderSetting.values())
            values[setting.index] = setting.defaultValue;
    }

    /**
     * Stores the given array as-is, without copying it.
     */
    public DecoderOptions(int[] values) {
        this.values = values;
    }

    public final DecoderOptions withValue(DecoderSetting setting, int value) {
        return withOption(setting, value);
    }

    public final DecoderOptions withOption(DecoderSetting setting, int value) {
        // An out-of-range value goes to Checks.fail, and null is returned if that call comes back.
        if (!setting.isInRange(value)) {
            Checks.fail("Invalid decoder option: " + setting);
            return null;
        }
        int[] next = values.clone();
        next[setting.index] = value;
        return new DecoderOptions(next);
    }

    public final String encode() {
        // With two settings holding 3 and 0, the result is "1,3,0": the schema version comes
        // first.
        StringBuilder encoded = new StringBuilder().append(SCHEMA_VERSION);
        for (int value : values) encoded.append(',').append(value);
        return encoded.toString();
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof DecoderOptions && Arrays.equals(values, ((DecoderOptions) other).values);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(values);
    }
}
