package unnamed;

import java.util.function.Consumer;

/**
 * Receives the outcome of a manual upload queue request from the logbook (the message the queue
 * job hands its callback: TaskRunnable4 kind 21 for LoTW, kind 4 for Club Log, OperatorTaskRunnable
 * kind 11 for QRZ). kind names the queue: 0 LoTW, 1 Club Log, 2 QRZ. The message is shown to the
 * operator, written to the log file under the queue's name, and the QSO list is drawn again, since
 * the QSO's upload state may have changed.
 */
public final class QueueCallback implements Consumer {
    public final ActivityBinding presenter;
    public final int kind;

    public QueueCallback(ActivityBinding presenter, int kind) {
        this.presenter = presenter;
        this.kind = kind;
    }

    /** The queue's name in log lines, as the queue jobs name it. */
    public String queueName() {
        switch (kind) {
            case 0:
                return "LOTW";
            case 1:
                return "CLUBLOG";
            default:
                return "QRZ_LOGBOOK";
        }
    }

    @Override
    public void accept(Object message) {
        String text = message == null ? "" : message.toString();
        presenter.record(queueName() + "|event=MANUAL_QUEUE_RESULT|message=" + text);
        if (!text.isEmpty()) {
            presenter.show(text);
        }
        presenter.bridge.refreshQsoList();
    }
}
