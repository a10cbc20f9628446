package unnamed;

/**
 * Told what becomes of a queued QRZ lookup: queued, updated with the fresh station, cancelled, or
 * failed with a message.
 */
public interface LookupListener {
    void onEnqueued(QrzRecord record);

    void onUpdated(QrzRecord record);

    void onCancelled(QrzRecord record);

    void onFailed(QrzRecord record, String message);
}
