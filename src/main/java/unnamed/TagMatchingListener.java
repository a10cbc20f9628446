/*
 * Forwards lookup events to the operator panel held by a LogbookRepository, but only while the
 * panel's callback string equals this listener's tag; events are ignored for any other value. Each
 * handler reads the panel afresh, so a change of tag between events takes effect at once.
 */
package unnamed;

public final class TagMatchingListener implements LookupListener {
    public final LogbookRepository holder;
    public final String tag;

    public TagMatchingListener(LogbookRepository holder, String tag) {
        this.holder = holder;
        this.tag = tag;
    }

    @Override
    public final void onEnqueued(QrzRecord completion2) {
        OperatorPanel operator = (OperatorPanel) this.holder.settings;
        String current = (String) operator.callback;
        // equals is called on the tag, so a null callback value just fails the match, while the
        // tag itself must be non-null.
        if (this.tag.equals(current)) {
            // Enqueued and cancelled pass 4 (LOOKING UP), a fresh record 5 (LIVE) and a failure 6.
            // Only the failure passes a message.
            operator.updateLookupView(completion2, 4, "");
        }
    }

    /** The lookup finished: the panel shows the fresh record as live. */
    public final void onUpdated(QrzRecord record) {
        OperatorPanel operator = (OperatorPanel) this.holder.settings;
        String current = (String) operator.callback;
        if (this.tag.equals(current)) {
            operator.updateLookupView(record, 5, "");
        }
    }

    @Override
    public final void onCancelled(QrzRecord completion2) {
        OperatorPanel operator = (OperatorPanel) this.holder.settings;
        String current = (String) operator.callback;
        if (this.tag.equals(current)) {
            operator.updateLookupView(completion2, 4, "");
        }
    }

    @Override
    public final void onFailed(QrzRecord completion2, String str) {
        OperatorPanel operator = (OperatorPanel) this.holder.settings;
        String current = (String) operator.callback;
        if (this.tag.equals(current)) {
            operator.updateLookupView(completion2, 6, str);
        }
    }
}
