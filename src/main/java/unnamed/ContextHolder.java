package unnamed;

public final class ContextHolder {
    public final WorkKey context;

    public ContextHolder(WorkKey context) {
        // A null context fails here at construction with a NullPointerException.
        context.getClass();
        this.context = context;
    }
}
