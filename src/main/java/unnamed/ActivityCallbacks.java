package unnamed;

/**
 * What background work asks of the activity's UI: show a notice, refresh the screen, open and
 * close a progress indicator, and run a task on the UI thread.
 */
public interface ActivityCallbacks {
    void showNotice(String message);

    void refresh();

    ProgressHandle openProgress(ProgressRequest request);

    void closeProgress(ProgressHandle handle, String message);

    /** False when the task could not be queued. */
    boolean post(Runnable task);
}
