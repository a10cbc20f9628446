package unnamed;

/** Holds the exception that a future failed with. */
public final class Failed {
    public final Throwable cause;

    static {
        // Building one instance at class load also forces FutureSupport to initialise.
        new Failed(new CodedException(0, "Failure occurred while trying to finish a future."));
    }

    public Failed(final Throwable cause) {
        super();
        // Reading the flag makes sure FutureSupport is initialized first.
        final boolean debug = FutureSupport.DEBUG;
        // A null cause fails here with a NullPointerException.
        cause.getClass();
        this.cause = cause;
    }
}
