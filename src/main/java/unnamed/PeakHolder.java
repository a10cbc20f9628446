package unnamed;

/** Holds the frame context whose logger leads back to the bridge that owns the QSO log view. */
public class PeakHolder {
    public final FrameContext frame;

    public PeakHolder(FrameContext frame) {
        this.frame = frame;
    }
}
