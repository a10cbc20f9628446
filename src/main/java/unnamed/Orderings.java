package unnamed;

import java.util.Comparator;

/**
 * Sort orders picked by number. Order 5 puts decode entries of the newest RX window first; List.sort
 * is stable, so the decodes of one window keep the order they were gathered in.
 */
public final class Orderings implements Comparator<Object> {
    public static final int NEWEST_WINDOW_FIRST = 5;

    public final int order;

    public Orderings(int order) {
        if (order != NEWEST_WINDOW_FIRST) {
            throw new IllegalArgumentException("Unknown ordering " + order);
        }
        this.order = order;
    }

    @Override
    public int compare(Object first, Object second) {
        return Long.compare(((DecodeEntry) second).startMs, ((DecodeEntry) first).startMs);
    }
}
