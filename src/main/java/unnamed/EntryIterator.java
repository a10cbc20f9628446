package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the entries of an EntryChain from one end to the other: kind 0 from start to end along
 * next links, kind 1 from end to start along prev links. An entry removed while the walk runs is
 * passed to handle, which moves the walk off it, so iterating stays safe under removal.
 */
public final class EntryIterator extends EventHandler implements Iterator<LinkedEntry> {
    public final int kind;
    public LinkedEntry expectedEnd;
    public LinkedEntry nextEntry;

    public EntryIterator(LinkedEntry start, LinkedEntry expectedEnd, int kind) {
        this.kind = kind;
        this.expectedEnd = expectedEnd;
        this.nextEntry = start;
    }

    @Override
    public final boolean hasNext() {
        return nextEntry != null;
    }

    @Override
    public final LinkedEntry next() {
        LinkedEntry result = nextEntry;
        if (result == null) {
            throw new NoSuchElementException();
        }
        nextEntry = following();
        return result;
    }

    @Override
    public final void handle(LinkedEntry entry) {
        if (expectedEnd == entry && entry == nextEntry) {
            nextEntry = null;
            expectedEnd = null;
        }
        if (expectedEnd == entry) {
            expectedEnd = backward(expectedEnd);
        }
        if (nextEntry == entry) {
            nextEntry = following();
        }
    }

    private LinkedEntry following() {
        if (nextEntry == expectedEnd || expectedEnd == null) {
            return null;
        }
        return forward(nextEntry);
    }

    private LinkedEntry forward(LinkedEntry entry) {
        return kind == 0 ? entry.next : entry.prev;
    }

    private LinkedEntry backward(LinkedEntry entry) {
        return kind == 0 ? entry.prev : entry.next;
    }
}
