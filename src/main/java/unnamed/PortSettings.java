package unnamed;

/**
 * Decode effort, from the quickest pass to the deepest search. depth is the search depth of the
 * early and normal passes, fullDepth that of the final pass; the pass counts bound how often a
 * window is decoded again. The slider shows one step per constant, in declaration order.
 */
public enum PortSettings {
    FAST(1, 2, 1, 1, 1, 1, 0),
    NORMAL(2, 3, 2, 1, 2, 3, 1),
    DEEP(3, 3, 3, 2, 3, 4, 2),
    MAXIMUM(3, 3, 4, 3, 4, 6, 2);

    public final int depth;
    public final int fullDepth;
    public final int normalPasses;
    public final int latePasses;
    private final int marginalPassLimit;
    private final int cancellationPassLimit;
    private final int candidateBreadth;

    PortSettings(int depth, int fullDepth, int normalPasses, int latePasses,
            int marginalPassLimit, int cancellationPassLimit, int candidateBreadth) {
        this.depth = depth;
        this.fullDepth = fullDepth;
        this.normalPasses = normalPasses;
        this.latePasses = latePasses;
        this.marginalPassLimit = marginalPassLimit;
        this.cancellationPassLimit = cancellationPassLimit;
        this.candidateBreadth = candidateBreadth;
    }

    /** Slider progress to effort; out-of-range progress is clamped to the ends. */
    public static PortSettings fromProgress(int progress) {
        PortSettings[] all = values();
        return all[Math.max(0, Math.min(all.length - 1, progress))];
    }

    public static PortSettings decodeEffortFor(int value) {
        return fromProgress(value);
    }

    /** The decoder options that go with this effort, starting from the defaults. */
    public DecoderOptions toDecoderOptions() {
        return new DecoderOptions()
                .withOption(DecoderSetting.MARGINAL_PASS_LIMIT, marginalPassLimit)
                .withOption(DecoderSetting.CANCELLATION_PASS_LIMIT, cancellationPassLimit)
                .withOption(DecoderSetting.CANDIDATE_BREADTH, candidateBreadth);
    }

    public DecoderOptions decoderOptions() {
        return toDecoderOptions();
    }

    /**
     * Reads a stored search configuration as DecoderOptions.encode() writes it: the schema version,
     * then one value per setting. A missing, foreign-schema or malformed text, or a value outside
     * its setting's range, gives this effort's own options.
     */
    public DecoderOptions parse(String encoded) {
        if (encoded == null) {
            return toDecoderOptions();
        }
        DecoderSetting[] settings = DecoderSetting.values();
        String[] parts = encoded.trim().split(",");
        if (parts.length != settings.length + 1) {
            return toDecoderOptions();
        }
        try {
            if (Integer.parseInt(parts[0].trim()) != DecoderOptions.SCHEMA_VERSION) {
                return toDecoderOptions();
            }
            int[] values = new int[settings.length];
            for (DecoderSetting setting : settings) {
                int value = Integer.parseInt(parts[setting.index + 1].trim());
                if (!setting.isInRange(value)) {
                    return toDecoderOptions();
                }
                values[setting.index] = value;
            }
            return new DecoderOptions(values);
        } catch (NumberFormatException e) {
            return toDecoderOptions();
        }
    }
}
