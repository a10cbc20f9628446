/*
 * Lists the supported bands, each with a label, its length in meters, default FT8 and FT4 dial
 * frequencies, and inclusive lower and upper limits in hertz. The static lookups search the bands
 * in declaration order by meters, frequency or label, and each returns null when nothing matches.
 */
package app.belleto.app;

import java.util.Locale;

enum RadioBand {
    B160("160m", 160, 1_840_000L, 1_836_000L,
            1_800_000L, 2_000_000L),
    B80("80m", 80, 3_573_000L, 3_575_000L,
            3_500_000L, 4_000_000L),
    B60("60m", 60, 5_357_000L, 5_357_000L,
            5_330_000L, 5_410_000L),
    B40("40m", 40, 7_074_000L, 7_047_000L,
            7_000_000L, 7_300_000L),
    B30("30m", 30, 10_136_000L, 10_140_000L,
            10_100_000L, 10_150_000L),
    B20("20m", 20, 14_074_000L, 14_080_000L,
            14_000_000L, 14_350_000L),
    B17("17m", 17, 18_100_000L, 18_104_000L,
            18_068_000L, 18_168_000L),
    B15("15m", 15, 21_074_000L, 21_140_000L,
            21_000_000L, 21_450_000L),
    B12("12m", 12, 24_915_000L, 24_919_000L,
            24_890_000L, 24_990_000L),
    B10("10m", 10, 28_074_000L, 28_180_000L,
            28_000_000L, 29_700_000L),
    B6("6m", 6, 50_313_000L, 50_318_000L,
            50_000_000L, 54_000_000L);

    final String label;
    final int meters;
    final long ft8FrequencyHz;
    final long ft4FrequencyHz;
    final long lowerHz;
    final long upperHz;

    RadioBand(
            String label,
            int meters,
            long ft8FrequencyHz,
            long ft4FrequencyHz,
            long lowerHz,
            long upperHz) {
        this.label = label;
        this.meters = meters;
        this.ft8FrequencyHz = ft8FrequencyHz;
        this.ft4FrequencyHz = ft4FrequencyHz;
        this.lowerHz = lowerHz;
        this.upperHz = upperHz;
    }

    long defaultFrequency(DigitalMode mode) {
        // Any mode other than FT4, including null, gets the FT8 frequency.
        return mode == DigitalMode.FT4
                ? ft4FrequencyHz
                : ft8FrequencyHz;
    }

    static RadioBand fromMeters(int meters) {
        for (RadioBand band : values()) {
            if (band.meters == meters) {
                return band;
            }
        }
        return null;
    }

    /**
     * Both limits are inclusive. Example: 14_074_000 falls in 14_000_000..14_350_000 and returns
     * B20, while 2_500_000 matches no band and returns null.
     */
    static RadioBand fromFrequency(long frequencyHz) {
        for (RadioBand band : values()) {
            if (frequencyHz >= band.lowerHz
                    && frequencyHz <= band.upperHz) {
                return band;
            }
        }
        return null;
    }

    static RadioBand fromLabel(String label) {
        if (label == null) {
            return null;
        }
        // Removes every "m", so " 20M " becomes "20" and gives B20, and a bare "20" works too;
        // text that is not a number returns null.
        String digits = label.trim()
                .toLowerCase(Locale.US)
                .replace("m", "");
        try {
            return fromMeters(Integer.parseInt(digits));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
