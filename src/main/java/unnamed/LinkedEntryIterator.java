/*
 * Iterates an EntryChain by first returning its start entry and then following each entry's prev
 * link. As an EventHandler, it moves its cursor when the entry it last returned is handled. The
 * atHead flag marks that the next call must read the chain's start.
 */
package unnamed;

import java.util.Iterator;

public final class LinkedEntryIterator extends EventHandler implements Iterator {

    public final EntryChain list;

    public LinkedEntry current;
    public boolean atHead;

    public LinkedEntryIterator(EntryChain entryChain) {
        this.list = entryChain;
        this.atHead = true;
    }

    @Override
    public final void handle(LinkedEntry entry) {
        if (entry == this.current) {
            // Handling the entry last returned moves the cursor to that entry's next link, and the
            // following next() continues from that link's prev. With no next link, atHead is set
            // again and iteration restarts from list.start.
            this.atHead = (this.current = this.current.next) == null;
        }
    }

    @Override
    public final boolean hasNext() {
        if (this.atHead) {
            // At the head, more remains only when the chain has a start entry.
            if (this.list.start == null) return false;
        } else {
            LinkedEntry entry = this.current;
            // Past the head, more remains only while the entry last returned has a prev link.
            if (entry == null || entry.prev == null) return false;
        }
        return true;
    }

    @Override
    public final Object next() {
        if (this.atHead) {
            this.atHead = false;
            // The first call returns the chain's start, which is null when the chain is empty.
            LinkedEntry entry = this.list.start;

            return this.current = entry;
        } else {
            LinkedEntry entry = this.current;

            if (entry == null) {
                entry = null;
            } else {
                entry = entry.prev;
            }
            this.current = entry;
            return entry;
        }
    }

}
