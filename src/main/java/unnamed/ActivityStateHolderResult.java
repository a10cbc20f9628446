package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One read of the operator log: every QSO record, the records without an activation (queued) and
 * those of an activation (sent), the activation rows, and the activation QSOs grouped by their
 * activation session id. LogbookManager.publishSnapshot copies each into the log view.
 */
public final class ActivityStateHolderResult {
    public final ArrayList records;
    public final ArrayList queued;
    public final ArrayList sent;
    public final ArrayList activations;
    public final LinkedHashMap qsosBySession;

    public ActivityStateHolderResult(ArrayList records, ArrayList queued, ArrayList sent,
            ArrayList activations, LinkedHashMap qsosBySession) {
        this.records = records;
        this.queued = queued;
        this.sent = sent;
        this.activations = activations;
        this.qsosBySession = qsosBySession;
    }
}
