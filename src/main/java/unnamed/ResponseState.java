package unnamed;

/**
 * The reply window the activity's dispatcher is in (Dispatcher.currentResponse): its mode and
 * slot, and whether it is still current. The TX plan check compares two readings field by field.
 */
public final class ResponseState {
    public final FtMode mode;
    public final long slot;
    public final boolean valid;

    public ResponseState(FtMode mode, long slot, boolean valid) {
        this.mode = mode;
        this.slot = slot;
        this.valid = valid;
    }
}
