package unnamed;

/** Delivers one LoTW report through its pipeline; AppSupport.publishReport posts it (kind 13) to the UI thread. */
public final class ReportTask implements Runnable {
    public final int kind;
    public final ReportPipeline pipeline;
    public final LotwReport report;

    public ReportTask(int kind, ReportPipeline pipeline, LotwReport report) {
        this.kind = kind;
        this.pipeline = pipeline;
        this.report = report;
    }

    @Override
    public void run() {
        pipeline.deliver(report);
    }
}
