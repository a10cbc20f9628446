package unnamed;

import app.belleto.app.Decoder;

/**
 * What the receive host decodes a window with: the decoder, the hub that publishes the spots, the
 * operating context a result must still match to be applied, and the link to the decode settings.
 * The fields are read through casts by the receive host.
 */
public final class DecodePipeline {
    public final Object decoder;
    public final Object hub;
    public final Object context;
    public final Object settingsLink;

    public DecodePipeline(Decoder decoder, ComponentHub hub, DecodeContext context, Object settingsLink) {
        this.decoder = decoder;
        this.hub = hub;
        this.context = context;
        this.settingsLink = settingsLink;
    }
}
