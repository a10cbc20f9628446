/*
 * Builds a diagnostics record for one decode job, taking sample counts from the job and timings
 * from a client context. create copies these fields, reads the input type from the sample label,
 * clamps gain and limit to at least -1 and fixes the sample rate at 48000. It returns null when
 * isValid rejects the result. Throughout, -1 marks an absent value: parseOptionalLong and
 * formatOptional map it to and from "NA", and formatMillis renders it as "unavailable". equals and
 * hashCode cover all sixteen fields in the same order.
 */
package unnamed;

import java.util.Objects;

/*
 * Diagnostics snapshot of a used audio-input interval.
 */
public final class AudioInputStats extends RadioUtil
{
    public final FtMode source;
    public final long timestamp;
    public final SlotKind format;
    public final Band encoding;
    public final int sampleRate;
    public final long bytesTotal;
    public final long bytesA;
    public final long bytesB;
    public final long bytesC;
    public final long peakLevel;
    public final long rmsLevel;
    public final long noiseLevel;
    public final AudioInputType inputType;
    public final long gain;
    public final long limit;
    public final String version;

    public AudioInputStats(final FtMode source, final long timestamp, final SlotKind format, final Band encoding, final int sampleRate, final long bytesTotal, final long bytesA, final long bytesB, final long bytesC, final long peakLevel, final long rmsLevel, final long noiseLevel, final AudioInputType inputType, final long gain, final long limit, final String version)
    {
        this.source = source;
        this.timestamp = timestamp;
        this.format = format;
        this.encoding = encoding;
        this.sampleRate = sampleRate;
        this.bytesTotal = bytesTotal;
        this.bytesA = bytesA;
        this.bytesB = bytesB;
        this.bytesC = bytesC;
        this.peakLevel = peakLevel;
        this.rmsLevel = rmsLevel;
        this.noiseLevel = noiseLevel;
        this.inputType = inputType;
        this.gain = gain;
        this.limit = limit;
        this.version = version;
    }

    public static AudioInputStats create(final DecodeJob message, final ClientContext snapshot, final long gain, final long limit)
    {
        final AudioSample sample = message.sample;
        final FtMode source = message.source;
        final long timestamp = message.startedAt;
        final SlotKind format = message.format;
        final Band encoding = message.band;
        // The counts fill bytesTotal, bytesA (head), bytesB (tail) and bytesC (middle) in that
        // order. isValid later requires head + tail + middle to equal sampleCount, so a job whose
        // parts don't add up gives null.
        final long sampleCount = sample.sampleCount;
        final long headSamples = sample.headSamples;
        final long tailSamples = sample.tailSamples;
        final long middleSamples = sample.middleSamples;
        // The three timings are the window's native search, its parse and the parallel
        // (speculative) deep decode, as the diagnostics line reads them back.
        final long peakLevel = snapshot.nativeMillis;
        final long rmsLevel = snapshot.parseMillis;
        // Without a parallel deep decode the value is -1, which still passes the -1 lower bound in
        // isValid.
        final long noiseLevel = (snapshot.parallelDeepDecode ? snapshot.parallelNativeMs : -1L);
        final String label = sample.label;
        // The sample and its label must be non-null here. With no space (pos -1), a leading space
        // (pos 0) or a first space past index 10, the type stays UNKNOWN.
        final int pos = label.indexOf(' ');
        AudioInputType inputType = AudioInputType.UNKNOWN;
        if (1 <= pos && pos <= 10)
        {
            // The input kind is only read after a purely numeric prefix
            boolean numericPrefix = true;
            for (int i = 0; i < pos; ++i)
                if (!Character.isDigit(label.charAt(i)))
                {
                    numericPrefix = false;
                    break;
                }
            if (numericPrefix)
            {
                // For example, "12 USB device A" gives pos 2, the prefix "12" is all digits, and
                // the text at index 2 starts with " USB device ", so the result is USB_DEVICE. The
                // trailing space in each pattern means "12 USB device" with nothing after it stays
                // UNKNOWN.
                if (label.startsWith(" USB device ", pos))
                    inputType = AudioInputType.USB_DEVICE;
                else if (label.startsWith(" USB headset ", pos))
                    inputType = AudioInputType.USB_HEADSET;
                else if (label.startsWith(" built-in mic ", pos))
                    inputType = AudioInputType.BUILTIN_MIC;
            }
        }
        // Math.max turns any gain or limit below -1 into -1, e.g. -5 becomes -1, so those two
        // fields always pass their isValid bound.
        final AudioInputStats inst = new AudioInputStats(source, timestamp, format, encoding, 48000, sampleCount, headSamples, tailSamples, middleSamples, peakLevel, rmsLevel, noiseLevel, inputType, Math.max(-1, gain), Math.max(-1, limit), "0.4.102");
        // Callers receive null, not an exception, for an invalid snapshot.
        return (inst.isValid() ? inst : null);
    }

    public static long parseOptionalLong(final String raw) {
        // "NA" maps to -1. Any other text goes to Long.parseLong, so null or non-numeric input
        // throws NumberFormatException.
        return "NA".equals(raw) ? -1L : Long.parseLong(raw);
    }

    public static String formatMillis(final long millis) {
        // For example, 250 gives "250 ms", while -1 or any negative value gives "unavailable".
        return (millis < 0) ? "unavailable" : (millis + " ms");
    }

    public static String formatOptional(final long raw) {
        // Reverses parseOptionalLong for non-negative values: -1 gives "NA", 42 gives "42".
        return (raw < 0) ? "NA" : Long.toString(raw);
    }

    @Override
    public boolean equals(final Object other)
    {
        // Because the class is final, instanceof is an exact type check, and a null argument
        // returns false.
        if (other instanceof AudioInputStats)
        {
            final AudioInputStats that = (AudioInputStats) other;
            return
                    this.sampleRate == that.sampleRate &&
                            this.timestamp == that.timestamp &&
                            this.bytesTotal == that.bytesTotal &&
                            this.bytesA == that.bytesA &&
                            this.bytesB == that.bytesB &&
                            this.bytesC == that.bytesC &&
                            this.peakLevel == that.peakLevel &&
                            this.rmsLevel == that.rmsLevel &&
                            this.noiseLevel == that.noiseLevel &&
                            this.gain == that.gain &&
                            this.limit == that.limit &&
                            Objects.equals(this.source, that.source) &&
                            Objects.equals(this.format, that.format) &&
                            Objects.equals(this.encoding, that.encoding) &&
                            Objects.equals(this.inputType, that.inputType) &&
                            Objects.equals(this.version, that.version);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Primitive fields go through RadioUtil.hashCombine with multiplier 31. Object fields are
        // then added through Objects.hashCode, which yields 0 for null, so null fields hash
        // without error.
        int hash = this.sampleRate * 31;
        hash = RadioUtil.hashCombine(this.timestamp, hash, 31);
        hash = RadioUtil.hashCombine(this.bytesTotal, hash, 31);
        hash = RadioUtil.hashCombine(this.bytesA, hash, 31);
        hash = RadioUtil.hashCombine(this.bytesB, hash, 31);
        hash = RadioUtil.hashCombine(this.bytesC, hash, 31);
        hash = RadioUtil.hashCombine(this.peakLevel, hash, 31);
        hash = RadioUtil.hashCombine(this.rmsLevel, hash, 31);
        hash = RadioUtil.hashCombine(this.noiseLevel, hash, 31);
        hash = RadioUtil.hashCombine(this.gain, hash, 31);
        hash = RadioUtil.hashCombine(this.limit, hash, 31);
        hash = (Objects.hashCode(this.source) + hash) * 31;
        hash = (Objects.hashCode(this.format) + hash) * 31;
        hash = (Objects.hashCode(this.encoding) + hash) * 31;
        hash = (Objects.hashCode(this.inputType) + hash) * 31;
        return Objects.hashCode(this.version) + hash;
    }

    /* Rejects snapshots with missing parts, out-of-range counters or a malformed version. */
    public boolean isValid() {
        // The version may be null. Otherwise it needs three dot-separated groups of 1–6 digits, as
        // "0.4.102" has. The encoding is not checked. Each part is at most bytesTotal, which is at
        // most Integer.MAX_VALUE, so the long sum cannot overflow.
        return (
                (this.source != null) &&
                        (this.format != null) &&
                        (this.timestamp >= 0) &&
                        (this.sampleRate > 0) &&
                        (0 <= this.bytesTotal && this.bytesTotal <= Integer.MAX_VALUE) &&
                        (0 <= this.bytesA) &&
                        (0 <= this.bytesB) &&
                        (0 <= this.bytesC) &&
                        (this.bytesA <= this.bytesTotal) &&
                        (this.bytesB <= this.bytesTotal) &&
                        (this.bytesC <= this.bytesTotal) &&
                        (this.bytesA + this.bytesB + this.bytesC == this.bytesTotal) &&
                        (-1 <= this.peakLevel) &&
                        (-1 <= this.rmsLevel) &&
                        (-1 <= this.noiseLevel) &&
                        (this.inputType != null) &&
                        (-1 <= this.gain) &&
                        (-1 <= this.limit) &&
                        ((this.version == null) || (this.version.length() <= 20 && this.version.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}"))));
    }

    @Override
    public String toString()
    {
        final Long timestamp = this.timestamp;
        final Integer sampleRate = this.sampleRate;
        final Long bytesTotal = this.bytesTotal;
        final Long bytesA = this.bytesA;
        final Long bytesB = this.bytesB;
        final Long bytesC = this.bytesC;
        final Long peakLevel = this.peakLevel;
        final Long rmsLevel = this.rmsLevel;
        final Long noiseLevel = this.noiseLevel;
        final Long gain = this.gain;
        final Long limit = this.limit;
        // Gives the sixteen single-letter keys a to p, paired by index with the sixteen values
        // below, so the output reads AudioInputStats[a=source, b=timestamp, ...].
        final String[] fields = "a;b;c;d;e;f;g;h;i;j;k;l;m;n;o;p".length() == 0 ? new String[0] : "a;b;c;d;e;f;g;h;i;j;k;l;m;n;o;p".split(";");
        final Object[] values = new Object[]{ source, timestamp, format, encoding, sampleRate, bytesTotal, bytesA, bytesB, bytesC, peakLevel, rmsLevel, noiseLevel, inputType, gain, limit, version };
        final StringBuilder result = new StringBuilder(AudioInputStats.class.getSimpleName());
        result.append("[");
        for (int i = 0; i < fields.length; ++i)
        {
            result.append(fields[i]).append("=").append(values[i]);
            // A separator goes only between entries, never after the last.
            if (i != fields.length - 1)
                result.append(", ");
        }
        result.append("]");
        return result.toString();
    }
}
