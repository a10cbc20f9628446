/*
 * Reports logged errors to the session's UI: each message and throwable, with the fatal flag, is
 * wrapped in a TaskRunnable2 and posted through the session callback's activity binding.
 */
package unnamed;

public final class ErrorLogBridge implements ErrorLogger2 {
    public final QsoCompletionController session;
    public final boolean fatal;

    public ErrorLogBridge(QsoCompletionController qsoCompletionController, boolean z) {
        this.session = qsoCompletionController;
        this.fatal = z;
    }

    @Override
    public final void log(String str, Throwable th) {
        MainActivityBridge mainActivityBridge = this.session.callback;
        TaskRunnable2 task = new TaskRunnable2(this.session, th, str, this.fatal, 2);
        ((ActivityBinding) mainActivityBridge.activity.components.binding).post(task);
    }
}
