package unnamed;

public final class ReadinessTask implements Runnable {
    public final int kind;
    public final RadioOperatingController controller;
    public final RunOnceRunnable completion;

    public ReadinessTask(RadioOperatingController radioOperatingController, RunOnceRunnable runOnceRunnable, int kind) {
        this.kind = kind;
        this.controller = radioOperatingController;
        this.completion = runOnceRunnable;
    }

    @Override
    public final void run() {
        RadioOperatingController radioOperatingController = this.controller;
        RunOnceRunnable runOnceRunnable = this.completion;
        // Kind 0 requires the session to be a LogbookManager. Every other kind tries to show the
        // workflow, logs any failure, and still runs the completion.
        switch (this.kind) {
            case 0:
                LogbookManager logbookManager = (LogbookManager) radioOperatingController.session;
                radioOperatingController.completeLogReadiness(runOnceRunnable, logbookManager.snapshotWriter.pruneBackups());
                return;
            default:
                try {
                    ((RuntimeServiceHub) ((MainActivityBridge) radioOperatingController.coordinator).activity.services.hub).showWorkflow();
                } catch (RuntimeException | LinkageError e) {
                    radioOperatingController.logError("Log storage readiness presentation unavailable: " + RadioOperatingController.failureMessage(e));
                }
                runOnceRunnable.run();
                return;
        }
    }
}
