package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands fetched LoTW reports to the views that show them. A report is delivered on the UI thread
 * (ReportTask); the last one is kept, so a view that subscribes later starts from it.
 */
public final class ReportPipeline {
    public final ReportHost host;
    public final CopyOnWriteArrayList<Consumer<LotwReport>> listeners = new CopyOnWriteArrayList<>();
    public volatile LotwReport latest;

    public ReportPipeline(ReportHost host) {
        this.host = host;
    }

    /** Keeps report as the latest and hands it to every listener, in subscription order. */
    public void deliver(LotwReport report) {
        latest = report;
        for (Consumer<LotwReport> listener : listeners) {
            listener.accept(report);
        }
    }

    /** Registers listener, hands it the latest report if there is one; closing the handle unsubscribes. */
    public AutoCloseable subscribe(Consumer<LotwReport> listener) {
        listeners.add(listener);
        LotwReport current = latest;
        if (current != null) {
            listener.accept(current);
        }
        return () -> listeners.remove(listener);
    }
}
