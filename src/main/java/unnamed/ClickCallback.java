package unnamed;

/**
 * The QRZ lookup started from a station's long-press card: forwards the lookup events to the
 * store's operator panel, as TagMatchingListener does, while that panel still shows this call.
 * Events for a call the panel has moved away from are dropped.
 */
public final class ClickCallback implements LookupListener {
    public final QsoLogStore store;
    public final String call;

    public ClickCallback(QsoLogStore store, String call) {
        this.store = store;
        this.call = call;
    }

    /** Enqueued and cancelled show 4 (LOOKING UP), a fresh record 5 (LIVE) and a failure 6. */
    @Override
    public final void onEnqueued(QrzRecord record) {
        OperatorPanel panel = (OperatorPanel) store.panel;
        if (panel != null && call.equals(panel.callsign)) {
            panel.updateLookupView(record, 4, "");
        }
    }

    @Override
    public final void onUpdated(QrzRecord record) {
        OperatorPanel panel = (OperatorPanel) store.panel;
        if (panel != null && call.equals(panel.callsign)) {
            panel.updateLookupView(record, 5, "");
        }
    }

    @Override
    public final void onCancelled(QrzRecord record) {
        OperatorPanel panel = (OperatorPanel) store.panel;
        if (panel != null && call.equals(panel.callsign)) {
            panel.updateLookupView(record, 4, "");
        }
    }

    @Override
    public final void onFailed(QrzRecord record, String message) {
        OperatorPanel panel = (OperatorPanel) store.panel;
        if (panel != null && call.equals(panel.callsign)) {
            panel.updateLookupView(record, 6, message);
        }
    }
}
