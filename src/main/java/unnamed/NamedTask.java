package unnamed;

/**
 * Runs an action on a worker under a name and reports a failure on the activity's log with that
 * name, so a failed background read shows which job failed instead of being lost.
 */
public final class NamedTask implements Runnable {
    public final ActivityBinding binding;
    public final ThrowingRunnable action;
    public final String name;
    public final int kind;

    public NamedTask(ActivityBinding binding, ThrowingRunnable action, String name, int kind) {
        this.binding = binding;
        this.action = action;
        this.name = name;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            action.run();
        } catch (Exception | LinkageError failure) {
            String detail = failure.getMessage();
            binding.logWarning(name + " failed: " + failure.getClass().getSimpleName()
                    + (detail == null || detail.trim().isEmpty() ? "" : ": " + detail.trim()));
        }
    }
}
