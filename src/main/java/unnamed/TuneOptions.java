package unnamed;

/**
 * Options a Tune request carries to the radio. confirmed says that the operator has confirmed, for
 * this session, what the radio cannot verify itself (for the G90 Auto Tune, firmware 1.81 or later
 * in both units); without it such a Tune is refused with ConfirmationRequiredException.
 */
public final class TuneOptions {
    /** No confirmation given: what a radio gets when nobody asked the operator. */
    public static final TuneOptions DEFAULT = new TuneOptions(false);

    public final boolean confirmed;

    public TuneOptions(boolean confirmed) {
        this.confirmed = confirmed;
    }

    @Override
    public String toString() {
        return "TuneOptions(confirmed=" + confirmed + ")";
    }
}
