package unnamed;

import java.util.AbstractList;

/**
 * A read-only list: subclasses give size and get; every change throws
 * UnsupportedOperationException, as AbstractList does by default.
 */
public abstract class FixedList extends AbstractList {
    /** Which kind of list the subclass is; a sub-list view is kind 0. */
    public final int kind;

    protected FixedList(int kind) {
        this.kind = kind;
    }
}
