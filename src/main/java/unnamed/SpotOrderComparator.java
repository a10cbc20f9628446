/*
 * Orders spots for display: ignored callsigns first, then spots with the newest time, then
 * not-ready before ready and not-worked before worked. After that come higher score first, later
 * effective time first, and finally callsign alphabetically.
 */
package unnamed;

import java.util.Comparator;

public final class SpotOrderComparator implements Comparator {
    public final QsoQueueManager queue;
    /**
     * Fixed at construction, so every comparison in one sort classifies and scores against the
     * same instant.
     */
    public final long now;

    public SpotOrderComparator(QsoQueueManager queue, long now) {
        this.queue = queue;
        this.now = now;
    }

    @Override
    public final int compare(Object o, Object o2) {
        RadioQso radioQso = (RadioQso) o;
        RadioQso radioQso2 = (RadioQso) o2;
        QsoQueueManager qsoQueueManager = this.queue;
        boolean ignored = qsoQueueManager.isIgnored(radioQso.callsign);
        boolean ignored2 = qsoQueueManager.isIgnored(radioQso2.callsign);
        if (ignored != ignored2) {
            return ignored ? -1 : 1;
        }
        DecodeClassifier scorer = qsoQueueManager.scorer;
        boolean newest = radioQso.hasNewestTime();
        // The arguments are swapped so that a spot whose hasNewestTime is true sorts first.
        int byNewest = Boolean.compare(radioQso2.hasNewestTime(), newest);
        if (byNewest != 0) {
            return byNewest;
        }
        long now = this.now;
        // Boolean.compare puts false before true, so a spot not in the ready state comes first.
        int byReady = Boolean.compare(CodeUtils.isReadyState(scorer.classify(radioQso, now)), CodeUtils.isReadyState(scorer.classify(radioQso2, now)));
        if (byReady != 0) {
            return byReady;
        }
        boolean worked = CodeUtils.isWorkedStatus(scorer.classify(radioQso, now));
        boolean worked2 = CodeUtils.isWorkedStatus(scorer.classify(radioQso2, now));
        int byWorked = Boolean.compare(worked, worked2);
        if (byWorked != 0) {
            return byWorked;
        }
        int score = BelletoUtils.computeScore(radioQso, now, false, worked);
        // Swapped arguments give descending score; the same swap on effective time below puts the
        // later spot first.
        int byScore = Integer.compare(BelletoUtils.computeScore(radioQso2, now, false, worked2), score);
        if (byScore != 0) {
            return byScore;
        }
        long effectiveTime = BelletoUtils.getEffectiveTime(radioQso2, false);
        int byTime = Long.compare(effectiveTime, BelletoUtils.getEffectiveTime(radioQso, false));
        return byTime != 0 ? byTime : radioQso.callsign.compareTo(radioQso2.callsign);
    }
}
