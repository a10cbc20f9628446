package unnamed;

/**
 * Puts the spot list back where the operator had it after its items were replaced: the entry
 * that was on top returns to the same offset from the list's top edge.
 */
public final class ScrollRestorer implements Runnable {
    public final MultiViewAdapter adapter;
    public final int index;
    public final int top;

    public ScrollRestorer(MultiViewAdapter adapter, int index, int top) {
        this.adapter = adapter;
        this.index = index;
        this.top = top;
    }

    @Override
    public void run() {
        // The list may have been replaced again before this ran; an index past its end is
        // ignored.
        if (index >= adapter.getCount()) {
            return;
        }
        TouchListView listView = (TouchListView) ((QrzLogbookPanel) adapter.owner).callsignCache;
        listView.setSelectionFromTop(index, top);
    }
}
