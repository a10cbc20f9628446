/*
 * Holds one saved configuration state. The copy constructor replaces missing or out-of-range
 * values, and the no-argument constructor supplies defaults.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ConfigSnapshot {
    public Activation activation;
    public ModeSettings config;
    /** Nothing in the saved state sets it (loading never does, saving never writes it). */
    public Object extra;
    public List filters;
    public String label;
    public String listJson;
    public long revision;
    public long timeoutMillis;
    /** The QSO in progress when the state was saved; null when none was. */
    public WorkspacePage session;

    /**
     * Copies field by field with fallbacks: a null label becomes "", a negative timeout becomes 0,
     * a null listJson becomes "[]" and a null activation becomes Activation.createDefault().
     * config, extra and session keep the source's references.
     */
    public ConfigSnapshot(ConfigSnapshot snapshot) {
        this.revision = snapshot.revision;
        String str = snapshot.label;
        this.label = str == null ? "" : str;
        this.config = snapshot.config;
        this.timeoutMillis = Math.max(0L, snapshot.timeoutMillis);
        List list = snapshot.filters;
        // Only non-null, active candidates are kept, in order, in an unmodifiable list; for
        // example [active A, null, inactive B] gives [A]. A null or empty source gives the shared
        // empty list.
        if (list == null || list.isEmpty()) {
            list = Collections.emptyList();
        } else {
            ArrayList arrayList = new ArrayList();
            Iterator it = ((Iterable) list).iterator();
            while (it.hasNext()) {
                Candidate candidate = (Candidate) it.next();
                if (candidate != null && candidate.active) {
                    arrayList.add(candidate);
                }
            }
            list = Collections.unmodifiableList(arrayList);
        }
        this.filters = list;
        String str2 = snapshot.listJson;
        this.listJson = str2 == null ? "[]" : str2;
        Activation activation = snapshot.activation;
        this.activation = activation == null ? Activation.createDefault() : activation;
        this.extra = snapshot.extra;
        this.session = snapshot.session;
    }

    /**
     * revision and timeoutMillis start at 0, and extra and session start at null.
     */
    public ConfigSnapshot() {
        this.label = "";
        this.config = new ModeSettings("", "", "", FtMode.FT8, 1500, true, 20, 7);
        this.filters = Collections.emptyList();
        this.listJson = "[]";
        this.activation = Activation.createDefault();
    }
}
