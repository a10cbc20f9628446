package unnamed;

/** Markers of the coroutine machinery: a call that suspended, and the resume states. */
public enum CoroutineSingletons {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED
}
