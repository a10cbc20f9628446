package unnamed;

import java.util.function.Predicate;

/**
 * Delivers a window's receive-decision timing records to the host: an invalid record is dropped,
 * an accepted one is written as an RX_DECISION_TIMING context line of its QSO (RadioTask 20, which
 * also queues it for the remote store), and a refused or failing one counts as rejected.
 */
public final class ReportDelivery {
    public final ReceiveDecisionTiming report;
    public final ReceiveHostAdapter host;
    public final Predicate accepted;
    public final Runnable rejected;

    public ReportDelivery(ReceiveDecisionTiming report, ReceiveHostAdapter host, Predicate accepted, Runnable rejected) {
        this.report = report;
        this.host = host;
        this.accepted = accepted;
        this.rejected = rejected;
    }

    public void deliver(ReceiveDecisionTiming timing) {
        if (timing == null || !timing.isValid()) {
            return;
        }
        try {
            if (accepted.test(timing)) {
                new RadioTask(20, host.activity, timing).run();
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // A failed delivery is counted with the refused ones below.
        }
        try {
            rejected.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
