package unnamed;

import android.os.Handler;

/**
 * The main-thread executor of the work manager's task executor (RadioOperatingController built
 * from an Executor, whose fourth slot holds the main-looper Handler): every command is posted to
 * that handler.
 */
public final class MainPoster implements Executor2 {
    public final RadioOperatingController taskExecutor;

    public MainPoster(RadioOperatingController taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    @Override
    public void execute(Runnable command) {
        ((Handler) taskExecutor.fourth).post(command);
    }
}
