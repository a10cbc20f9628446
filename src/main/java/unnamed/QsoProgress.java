package unnamed;

import java.util.EnumSet;
import java.util.Set;

/**
 * Progress through the standard exchange: the exchange state reached, the messages sent and those the
 * other station confirmed.
 */
public final class QsoProgress {
    public QsoState step;
    public final Set<QsoMessage> sent;
    public final Set<QsoMessage> confirmed;

    public QsoProgress(QsoState step) {
        this.step = step;
        this.sent = EnumSet.noneOf(QsoMessage.class);
        this.confirmed = EnumSet.noneOf(QsoMessage.class);
    }

    public synchronized void markSent(QsoMessage message) {
        sent.add(message);
    }

    public synchronized void markConfirmed(QsoMessage message) {
        confirmed.add(message);
    }
}
