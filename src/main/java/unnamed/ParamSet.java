package unnamed;

/**
 * The parameters of one radio query: what is asked (0 the RF power setting, 1 the hardware
 * profile a sweep plans with) and for which band.
 */
public final class ParamSet {
    public static final int RF_POWER = 0;
    public static final int SWEEP_PROFILE = 1;

    public final int kind;
    public final Band band;

    public ParamSet(int kind, Band band) {
        this.kind = kind;
        this.band = band;
    }
}
