package unnamed;

/**
 * The operating screen's two renders, the QSO workflow and the decode list. Selecting one asks the
 * presentation scheduler to redraw it on the next frame (TaskRunnable5's kind 12 renders each
 * RunMode flag); neither view is hidden, as the decode list and the workflow's controls (the
 * STATION page's Exchange section among them) stay on screen together.
 */
public final class ModeTabs {
    public final PresentationScheduler scheduler;
    public RunMode selected = RunMode.WORKFLOW;

    public ModeTabs(PresentationScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void select(RunMode mode) {
        selected = mode;
        scheduler.requestUpdate(mode);
    }
}
