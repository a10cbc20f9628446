package unnamed;

/**
 * What a Worker's doWork() hands back to WorkManager: {@link SuccessResult} ends the work,
 * {@link RetryAction} asks for it to be run again later.
 */
public abstract class Result {

    public static Result success() {
        return new SuccessResult();
    }

    public static Result retry() {
        return new RetryAction();
    }
}
