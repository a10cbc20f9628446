/*
 * Immutable holder that carries radio setup parts as a single object. Readers check kind to learn
 * which constructor built it before touching fields that may be null.
 */
package unnamed;

/**
 * Radio settings bundle. Kind 1 carries every part; kind 2 carries only the
 * helper and context, leaves the rest null and uses {@link ApDecodeMode#SHOW_ONLY}.
 */
public final class RadioCommand {
    public final RadioStartupHelper radioLink;

    public final PostTxRecovery timing;
    public final int kind;
    public final ReceiveDecisionTiming extraParams;
    public final SpotWindow primaryChannel;
    public final ClientContext clientContext;
    public final SpotWindow secondaryChannel;
    public final StatusFlags settings;
    public final ClockHost panel;
    public final SpotWindow tertiaryChannel;
    public final ApDecodeMode displayMode;

    public RadioCommand(RadioStartupHelper radioSession, ClientContext request,
            SpotWindow cachedSpotFrequency, SpotWindow operatingFrequency,
            SpotWindow cachedSpotTagMode, PostTxRecovery local, ClockHost bridge, StatusFlags params,
            ApDecodeMode mode, ReceiveDecisionTiming extras) {
        // No argument is null-checked, so a null passed here is stored as is.
        this.kind = 1;
        this.radioLink = radioSession;
        this.clientContext = request;
        this.displayMode = mode;
        this.timing = local;
        this.panel = bridge;
        this.settings = params;
        // The three SpotWindow arguments map in order to the primary, secondary and tertiary
        // channel.
        this.primaryChannel = cachedSpotFrequency;
        this.secondaryChannel = operatingFrequency;
        this.tertiaryChannel = cachedSpotTagMode;
        this.extraParams = extras;

    }

    /**
     * Callers that see kind 2 must not rely on the channels, timing, panel, settings or extras,
     * because all of them are null.
     */
    public RadioCommand(RadioStartupHelper radioSession, ClientContext request) {
        this.kind = 2;
        this.radioLink = radioSession;
        this.clientContext = request;
        this.settings = null;
        this.panel = null;
        this.timing = null;
        this.extraParams = null;
        this.primaryChannel = null;
        this.secondaryChannel = null;
        this.tertiaryChannel = null;
        this.displayMode = ApDecodeMode.SHOW_ONLY;
    }
}
