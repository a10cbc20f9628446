package unnamed;

/** The frame a QSO-log summary is drawn in: its logger leads back to the bridge that owns the QSO log view. */
public final class FrameContext {
    public final AppLogger logger;

    public FrameContext(AppLogger logger) {
        this.logger = logger;
    }
}
