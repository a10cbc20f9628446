package unnamed;

import java.util.Locale;

/**
 * The amateur bands the radios can be set to, from 160 m up to 3 cm, with the FT8 and FT4 dial
 * frequencies and the band edges. Wider than app.belleto.app.RadioBand, which stops at 6 m.
 */
public enum Band {
    B160("160m", 160, 1, 1_840_000L, 1_836_000L, 1_800_000L, 2_000_000L),
    B80("80m", 80, 2, 3_573_000L, 3_575_000L, 3_500_000L, 4_000_000L),
    B60("60m", 60, 3, 5_357_000L, 5_357_000L, 5_330_000L, 5_410_000L),
    B40("40m", 40, 4, 7_074_000L, 7_047_000L, 7_000_000L, 7_300_000L),
    B30("30m", 30, 5, 10_136_000L, 10_140_000L, 10_100_000L, 10_150_000L),
    B20("20m", 20, 6, 14_074_000L, 14_080_000L, 14_000_000L, 14_350_000L),
    B17("17m", 17, 7, 18_100_000L, 18_104_000L, 18_068_000L, 18_168_000L),
    B15("15m", 15, 8, 21_074_000L, 21_140_000L, 21_000_000L, 21_450_000L),
    B12("12m", 12, 9, 24_915_000L, 24_919_000L, 24_890_000L, 24_990_000L),
    B10("10m", 10, 10, 28_074_000L, 28_180_000L, 28_000_000L, 29_700_000L),
    B6("6m", 6, 11, 50_313_000L, 50_318_000L, 50_000_000L, 54_000_000L),
    B2("2m", 2, 0, 144_174_000L, 144_170_000L, 144_000_000L, 148_000_000L),
    // Below one metre the whole-metre wavelength is 0, which the HF guidance treats as "no band".
    B70CM("70cm", 0, 0, 432_174_000L, 432_170_000L, 420_000_000L, 450_000_000L),
    B23CM("23cm", 0, 0, 1_296_174_000L, 1_296_170_000L, 1_240_000_000L, 1_300_000_000L),
    B13CM("13cm", 0, 0, 2_304_174_000L, 2_304_170_000L, 2_300_000_000L, 2_450_000_000L),
    B6CM("6cm", 0, 0, 5_760_174_000L, 5_760_170_000L, 5_650_000_000L, 5_925_000_000L),
    B3CM("3cm", 0, 0, 10_368_174_000L, 10_368_170_000L, 10_000_000_000L, 10_500_000_000L);

    /** The 5.7 GHz band under its letter name. */
    public static final Band X = B6CM;

    public final String label;
    /** The ADIF band name, such as "20m": the label under the name the logbook code reads. */
    public final String name;
    /** Wavelength in whole metres; 0 for the centimetre bands. */
    public final int meters;
    /** Band number in the QMX/QDX CAT protocol; 0 where those radios have no such band. */
    public final int code;
    public final long ft8Hz;
    public final long ft4Hz;
    public final long lowHz;
    public final long highHz;
    // The same values under the names that the radio, sweep and logbook code read them by.
    public final long ft8Frequency;
    public final long ft4Frequency;
    public final long lowerHz;
    public final long upperHz;
    public final long lowerEdge;
    public final long upperEdge;
    public final long lowerBound;
    public final long upperBound;
    public final long minHz;
    public final long maxHz;
    public final long startFrequency;
    public final long stopFrequency;
    /** The FT2 dial frequency where the band has one, else null. */
    public final Long altFrequency;

    Band(String label, int meters, int code, long ft8Hz, long ft4Hz, long lowHz, long highHz) {
        this.label = label;
        this.name = label;
        this.meters = meters;
        this.code = code;
        this.ft8Hz = ft8Hz;
        this.ft4Hz = ft4Hz;
        this.lowHz = lowHz;
        this.highHz = highHz;
        this.ft8Frequency = ft8Hz;
        this.ft4Frequency = ft4Hz;
        this.lowerHz = lowHz;
        this.upperHz = highHz;
        this.lowerEdge = lowHz;
        this.upperEdge = highHz;
        this.lowerBound = lowHz;
        this.upperBound = highHz;
        this.minHz = lowHz;
        this.maxHz = highHz;
        this.startFrequency = lowHz;
        this.stopFrequency = highHz;
        this.altFrequency = null;
    }

    public boolean contains(long frequencyHz) {
        return frequencyHz >= lowHz && frequencyHz <= highHz;
    }

    /** FT2 uses its own frequency where the band has one, else the FT8 frequency. */
    public long dialFrequency(FtMode mode) {
        if (mode == FtMode.FT4) return ft4Hz;
        if (mode == FtMode.FT2 && altFrequency != null) return altFrequency;
        return ft8Hz;
    }

    public long frequencyFor(FtMode mode) {
        return dialFrequency(mode);
    }

    /** The band whose edges hold the frequency, or null. */
    public static Band fromFrequency(long frequencyHz) {
        for (Band band : values()) {
            if (band.contains(frequencyHz)) return band;
        }
        return null;
    }

    public static Band fromFrequency(Long frequencyHz) {
        return frequencyHz == null ? null : fromFrequency(frequencyHz.longValue());
    }

    public static Band forFrequency(long frequencyHz) {
        return fromFrequency(frequencyHz);
    }

    public static Band fromFrequencyHz(long frequencyHz) {
        return fromFrequency(frequencyHz);
    }

    public static Band bandForFrequency(Long frequencyHz) {
        return fromFrequency(frequencyHz);
    }

    public static Band of(long frequencyHz) {
        return fromFrequency(frequencyHz);
    }

    public static Band fromLabel(long frequencyHz) {
        return fromFrequency(frequencyHz);
    }

    /**
     * Reads a band from its label ("20m", "70CM"), its enum name ("B20") or its bare number of
     * metres ("20"). Case and surrounding spaces are ignored; anything else gives null.
     */
    public static Band fromName(String name) {
        if (name == null) return null;
        String key = name.trim().toLowerCase(Locale.US);
        if (key.isEmpty()) return null;
        for (Band band : values()) {
            if (band.label.equals(key) || band.name().toLowerCase(Locale.US).equals(key)) return band;
        }
        for (Band band : values()) {
            if (band.meters > 0 && key.equals(String.valueOf(band.meters))) return band;
        }
        return null;
    }

    public static Band fromLabel(String label) {
        return fromName(label);
    }

    public static Band parse(String text) {
        return fromName(text);
    }
}
