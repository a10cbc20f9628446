package unnamed;

/**
 * One status read of a QRP Labs radio (QDX, QMX) over its Kenwood-style CAT: the IF fields, the
 * version, the filter and the profile registers. null marks a value the radio did not report,
 * except mode and VFO, which are empty then, as the status checks read them; fields a model lacks
 * stay null (the last one empty).
 */
public final class RadioSnapshot {
    public final String raw;
    public final Long frequencyHz;
    public final RigModel model;
    public final String version;
    public final Boolean rit;
    public final Integer ritOffset;
    public final Boolean xit;
    public final Boolean transmitting;
    public final Boolean split;
    public final String mode;
    public final String vfo;
    public final Integer filterWidth;
    public final Integer sideband;
    public final Boolean vox;
    public final Integer riseThreshold;
    public final Integer fallThreshold;
    public final Integer txSource;
    public final Integer signalLevel;
    public final Integer agcLevel;
    public final Integer rfGain;
    public final Boolean catTimeoutEnabled;
    public final Integer catTimeoutSeconds;
    public final String lcText;

    public RadioSnapshot(String raw, Long frequencyHz, RigModel model, String version, Boolean rit,
            Integer ritOffset, Boolean xit, Boolean transmitting, Boolean split, String mode, String vfo,
            Integer filterWidth, Integer sideband, Boolean vox, Integer riseThreshold,
            Integer fallThreshold, Integer txSource, Integer signalLevel, Integer agcLevel,
            Integer rfGain, Boolean catTimeoutEnabled, Integer catTimeoutSeconds, String lcText) {
        this.raw = raw;
        this.frequencyHz = frequencyHz;
        this.model = model;
        this.version = version;
        this.rit = rit;
        this.ritOffset = ritOffset;
        this.xit = xit;
        this.transmitting = transmitting;
        this.split = split;
        this.mode = mode == null ? "" : mode;
        this.vfo = vfo == null ? "" : vfo;
        this.filterWidth = filterWidth;
        this.sideband = sideband;
        this.vox = vox;
        this.riseThreshold = riseThreshold;
        this.fallThreshold = fallThreshold;
        this.txSource = txSource;
        this.signalLevel = signalLevel;
        this.agcLevel = agcLevel;
        this.rfGain = rfGain;
        this.catTimeoutEnabled = catTimeoutEnabled;
        this.catTimeoutSeconds = catTimeoutSeconds;
        this.lcText = lcText;
    }
}
