package unnamed;

/**
 * What became of one audio slot observation: whether its spectra were kept, how many frames the
 * history holds afterwards, and why.
 */
public final class ObservationResult {
    public final boolean accepted;
    public final int retained;
    public final String detail;

    public ObservationResult(boolean accepted, int retained, String detail) {
        this.accepted = accepted;
        this.retained = retained;
        this.detail = detail;
    }
}
