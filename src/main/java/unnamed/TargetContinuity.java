package unnamed;

/**
 * How the RX target held up across a decode, as the RX diagnostics line prints it after the
 * target call ("RX target continuity: call=K1ABC <status>").
 */
public final class TargetContinuity {
    public final String status;

    public TargetContinuity(String status) {
        this.status = status == null ? "" : status;
    }
}
