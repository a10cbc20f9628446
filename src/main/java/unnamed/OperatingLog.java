package unnamed;

import app.belleto.app.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The QSO log as the activation views read it (MainActivity.logStore): it hands on to the log the
 * activity keeps (activity.logbookManager) and answers from its current view, so what it gives is
 * always the latest published log.
 */
public final class OperatingLog {
    public final MainActivity activity;

    public OperatingLog(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The logged QSOs made under an own activity reference (a park, summit or area), in the log
     * view's order; empty while no log is loaded or the reference is blank. A reference text that
     * lists several references ("K-0001,K-0002") matches a record made under any of them; they
     * compare upper-cased, as the records store them.
     */
    public ArrayList<QsoRecord2> entriesFor(String reference) {
        ArrayList<QsoRecord2> entries = new ArrayList<>();
        LogbookManager logbook = activity.logbookManager;
        OrderedListState view = logbook == null ? null : logbook.logView;
        List<String> wanted = OperatorUtils.parseReferences(reference);
        if (view == null || wanted.isEmpty()) {
            return entries;
        }
        for (Object item : (List<?>) view.primaryItems) {
            QsoRecord2 record = (QsoRecord2) item;
            for (QsoActivityReference own : record.myActivityReferences) {
                if (own != null && own.reference != null
                        && wanted.contains(own.reference.trim().toUpperCase(Locale.US))) {
                    entries.add(record);
                    break;
                }
            }
        }
        return entries;
    }
}
