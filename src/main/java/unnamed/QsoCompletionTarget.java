package unnamed;

/** The station a QSO is being completed with: its call, mode and the exchange step reached. */
public final class QsoCompletionTarget {
    public final String call;
    public final FtMode mode;
    public final String stepId;

    public QsoCompletionTarget(String call, FtMode mode, String stepId) {
        this.call = call == null ? "" : call.trim();
        this.mode = mode;
        this.stepId = stepId == null ? "" : stepId;
    }
}
