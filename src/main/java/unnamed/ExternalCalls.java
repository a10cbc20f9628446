package unnamed;

/**
 * Stores a pending QSO in the operator database and then settles the legacy pending-contact
 * journal (the JSON file the pending contacts were kept in before): 1 (CLEAN) when the journal no
 * longer holds the contact, 2 (RETAINED) when it still does, 3 (UNAVAILABLE) when the journal could
 * not be read or rewritten. The database write is the attempt; its failure propagates, so the
 * caller reports the contact as not saved.
 */
public final class ExternalCalls {
    public static final int CLEAN = 1;
    public static final int RETAINED = 2;
    public static final int UNAVAILABLE = 3;

    private ExternalCalls() {
    }

    public static int record(Descriptor write, RuntimeServiceHub legacyJournal, Runnable attempt) {
        attempt.run();
        // The journal is keyed by the contact's record id, as readPendingJournal builds it.
        String recordId = write.record.recordId;
        try {
            legacyJournal.removePendingEntry(recordId);
            return legacyJournal.readPendingJournal().containsKey(recordId) ? RETAINED : CLEAN;
        } catch (RuntimeException | LinkageError error) {
            return UNAVAILABLE;
        }
    }
}
