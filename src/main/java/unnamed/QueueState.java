package unnamed;

import java.util.List;

/**
 * The state of a work queue as its supplier hands it out: the items still waiting, in queue order.
 * The hunter starts only while it is empty.
 */
public final class QueueState {
    public final List items;

    public QueueState(List items) {
        this.items = items;
    }
}
