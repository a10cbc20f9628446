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
        // The persistence layout: first the LogStore, third the SessionHost. Kind 0 prunes the
        // logbook backups and completes readiness against the state seen now. Every other kind
        // tries to show the workflow, logs any failure, and still runs the completion.
        SessionHost host = (SessionHost) radioOperatingController.third;
        switch (this.kind) {
            case 0:
                LogbookManager logbookManager = host.activity.logbookManager;
                logbookManager.pruneBackups();
                radioOperatingController.completeReadiness(runOnceRunnable, ((LogStore) radioOperatingController.first).state.get());
                return;
            default:
                try {
                    ((RuntimeServiceHub) host.activity.services.hub).showWorkflow();
                } catch (RuntimeException | LinkageError e) {
                    radioOperatingController.log("Log storage readiness presentation unavailable: " + RadioOperatingController.failureMessage(e));
                }
                runOnceRunnable.run();
                return;
        }
    }
}
