package unnamed;

import java.util.EnumSet;

/**
 * Which a-priori (AP) decodes of a job may reach the receive workflow when automatic AP applies:
 * the tiers of AP-derived candidates in scope. An EARLY window is decoded from part of the slot,
 * so none of its AP decodes act; every later stage lets the decoder's AP frames and the
 * policy-derived ones act. Decodes of every other tier are not AP and are never limited by it.
 */
public final class ApScope {
    public final SlotKind stage;
    public final EnumSet<FrameKind> scope;

    public ApScope(SlotKind stage, EnumSet<FrameKind> scope) {
        this.stage = stage;
        this.scope = scope;
    }

    public static ApScope forJob(DecodeJob job) {
        if (job.stage == SlotKind.EARLY) {
            return new ApScope(job.stage, EnumSet.noneOf(FrameKind.class));
        }
        return new ApScope(job.stage, EnumSet.of(FrameKind.AP, FrameKind.AP_POLICY));
    }

    /** Whether the tier is one AP decoding produces. */
    public static boolean isApTier(FrameKind tier) {
        return tier == FrameKind.AP || tier == FrameKind.AP_POLICY;
    }
}
