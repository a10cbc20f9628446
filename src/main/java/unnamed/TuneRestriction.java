package unnamed;

import androidx.annotation.NonNull;

/** Validated decision on whether a radio service is supported, restricted or unavailable. */
public final class TuneRestriction {
    /**
     * The constructor rejects zero values, a blank explanation, a supported state without a usable
     * safety class, and an unavailable state with any other class.
     */
    public final int state;
    public final int safetyClass;
    public final String explanation;

    public TuneRestriction(final int state, final int safetyClass, final @NonNull String explanation) {
        if (state == 0 || safetyClass == 0) {
            Log2.error("Radio service state and safety class are required.");
            throw null;
        }
        // The explanation is stored trimmed, and null or whitespace-only text is refused.
        final String message = explanation == null ? "" : explanation.trim();
        if (message.isEmpty()) {
            Log2.error("Radio service capability requires an explanation.");
            throw null;
        }
        if (state == STATE_SUPPORTED && safetyClass == SAFETY_UNAVAILABLE) {
            Log2.error("A supported service requires a usable safety class.");
            throw null;
        }
        // An unavailable state is never paired with a usable safety class.
        if (state == STATE_UNAVAILABLE && safetyClass != SAFETY_UNAVAILABLE) {
            Log2.error("An unavailable service must fail closed.");
            throw null;
        }
        this.state = state;
        this.safetyClass = safetyClass;
        this.explanation = message;
    }

    /**
     * Creates a supported service decision.
     *
     * @param safetyClass conservative execution class
     * @param reason operator-facing reason
     * @return validated capability assessment
     */
    @NonNull
    public static TuneRestriction supported(final int safetyClass, @NonNull final String reason) {
        return new TuneRestriction(STATE_SUPPORTED, safetyClass, reason);
    }

    /** Creates a restricted service decision. */
    @NonNull
    public static TuneRestriction restricted(final int safetyClass, @NonNull final String explanation) {
        return new TuneRestriction(STATE_RESTRICTED, safetyClass, explanation);
    }

    /**
     * Creates an unavailable service decision.
     *
     * @param explanation operator-facing reason
     * @return validated unavailable assessment
     */
    @NonNull
    public static TuneRestriction unavailable(@NonNull final String explanation) {
        return new TuneRestriction(STATE_UNAVAILABLE, SAFETY_UNAVAILABLE, explanation);
    }

    /**
     * Reports whether the capability can execute a guarded state-changing command.
     *
     * @return true only when support is explicit and the class is usable
     */
    public final boolean isUsable() {
        // The second check repeats a constructor rule. A restricted decision is never usable.
        return state == STATE_SUPPORTED && safetyClass != SAFETY_UNAVAILABLE;
    }

    /**
     * State and safety class both use 4 for unavailable, but they are separate axes. The
     * constructor also accepts nonzero states not named here.
     */
    private static final int STATE_SUPPORTED = 1;
    private static final int SAFETY_UNAVAILABLE = 4;
    private static final int STATE_UNAVAILABLE = 4;
    private static final int STATE_RESTRICTED = 3;
}
