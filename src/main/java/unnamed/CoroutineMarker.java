package unnamed;

/** The suspended marker under the name some continuations read it by; the same object. */
public final class CoroutineMarker {
    public static final CoroutineSingletons COROUTINE_SUSPENDED = CoroutineSingletons.COROUTINE_SUSPENDED;
}
