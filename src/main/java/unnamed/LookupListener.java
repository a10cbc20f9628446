package unnamed;

/** Told what becomes of a queued QRZ lookup: queued, cancelled, or failed with a message. */
public interface LookupListener {
    void onEnqueued(QrzRecord record);

    void onCancelled(QrzRecord record);

    void onFailed(QrzRecord record, String message);
}
