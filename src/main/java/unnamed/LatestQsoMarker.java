package unnamed;

/** The newest stored QSO row's last change: only its update time is kept. */
public final class LatestQsoMarker {
    public final long updatedAt;

    public LatestQsoMarker(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
