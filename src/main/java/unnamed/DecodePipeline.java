package unnamed;

import app.belleto.app.Decoder;

import java.util.ArrayList;
import java.util.EnumSet;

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

    /**
     * The part of a timed window that the receive workflow may act on: every decode that is not
     * an AP decode, and the AP decodes of the job's scope only under AUTOMATIC AP. The timed window
     * itself is still shown whole; the copy shares its mode, start, label and band.
     */
    public static SpotWindow filterForAp(SpotWindow timed, ApDecodeMode mode, EnumSet<FrameKind> scope) {
        ArrayList<Candidate> kept = new ArrayList<>(timed.decodes.size());
        for (Candidate candidate : timed.decodes) {
            if (!ApScope.isApTier(candidate.tier)
                    || (mode == ApDecodeMode.AUTOMATIC && scope.contains(candidate.tier))) {
                kept.add(candidate);
            }
        }
        return new SpotWindow(timed, kept);
    }
}
