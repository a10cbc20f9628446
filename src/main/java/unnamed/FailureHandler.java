package unnamed;

/** Told when a background task fails, with the task's message and the error. */
public interface FailureHandler {
    void onFailure(String message, Throwable error);
}
