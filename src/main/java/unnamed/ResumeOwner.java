package unnamed;

/**
 * The owner of a suspending method: resume re-enters the method with the continuation that now
 * holds the result, and returns the method's result or the suspension marker.
 */
public interface ResumeOwner {
    Object resume(CoroutineResume continuation);
}
