package unnamed;

/**
 * A UI-thread step that carries two values; kind says what they are. Kind 20: first is the
 * AppSupport that posted a status message (AppSupport.postMessage), second the message, which goes
 * to the bridge's message line. Kind 16: first is a ProjectionForm, second the ProjectionEvent that
 * is applied to it (AppSupport.postProjection).
 */
public final class PairTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public PairTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 20: {
                AppSupport owner = (AppSupport) first;
                ((UiBinding) owner.secondary).host.logMessage((String) second);
                return;
            }
            case 16:
                ((ProjectionForm) first).apply((ProjectionEvent) second);
                return;
            default:
                throw new IllegalStateException("PairTask kind " + kind + " has no action.");
        }
    }
}
