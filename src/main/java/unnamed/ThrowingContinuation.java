package unnamed;

/**
 * A Mapper that always fails. It ignores its input and callback and throws the stored error.
 */
public final class ThrowingContinuation implements Mapper {
    public final Throwable error;

    public ThrowingContinuation(Throwable error) {
        this.error = error;
    }

    @Override
    public Object apply(Object ignored, Dispatcher resume) {
        // rethrow never returns. The return type only lets this line be written as a throw.
        throw rethrow(error);
    }

    // Rethrows the stored throwable without declaring it as a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
