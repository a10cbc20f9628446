package unnamed;

/**
 * Unchecked wrapper that keeps the originating CqMessage next to the wrapped cause.
 */
public final class WrappedRuntimeException extends RuntimeException {
    public final Throwable cause;
    public final CqMessage source;

    public WrappedRuntimeException(CqMessage source, Throwable cause) {
        super(cause);
        this.source = source;
        this.cause = cause;
    }

    @Override // java.lang.Throwable
    public final Throwable getCause() {
        return this.cause;
    }
}
