package unnamed;

/**
 * Two logged QSOs that are the same contact: the earlier one verified upstream, the later one an
 * imported mirror of it, with the mirror's sync record and the verification row that ties the
 * later QSO's station to the remote log.
 */
public final class ActivityMatchPair {
    public final StoredQso earlier;
    public final StoredQso later;
    public final QrzSyncRecord mirrored;
    public final ContactRecord verification;

    public ActivityMatchPair(StoredQso earlier, StoredQso later, QrzSyncRecord mirrored, ContactRecord verification) {
        this.earlier = earlier;
        this.later = later;
        this.mirrored = mirrored;
        this.verification = verification;
    }
}
