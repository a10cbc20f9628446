package unnamed;

import app.belleto.app.UiTaskScheduler;

/**
 * The activity's UI task scheduler as the attach and the shutdown registry reach it: the app's
 * lifecycle-bound UiTaskScheduler. schedule queues a UI task on it; shutdown (the "UI task
 * scheduler" hook) closes it, which drops the queued tasks and refuses later ones, so no UI task
 * runs against a torn-down screen.
 */
public final class UiScheduler {
    public final UiTaskScheduler tasks;

    public UiScheduler(UiTaskScheduler tasks) {
        this.tasks = tasks;
    }

    public void schedule(Runnable task) {
        tasks.post(task);
    }

    public void shutdown() {
        tasks.close();
    }
}
