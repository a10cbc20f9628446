package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A QSO that was under way when the app stopped, as MainActivityBridge.refreshPendingQsos reads it
 * back from the log database: who called whom, in which mode and activation, when it started and
 * when we last sent and heard, the report and step it had reached, the contact it belongs to and
 * its report lines. WorkedState keeps these under the station's mode/band/call key.
 */
public final class PendingQso {
    public final String id;
    public final CallDirection direction;
    public final FtMode mode;
    public final long startedAt;
    public final Activation session;
    public final long lastTxAt;
    // The signal report the QSO had reached (Rows.toSignal of the stored column), null when none.
    public final SignalReport signal;
    public final QsoState phase;
    public final long lastHeardAt;
    public final long updatedAt;
    public final Contact contact;
    public final String note;
    public final List reports;

    public PendingQso(String id, CallDirection direction, FtMode mode, long startedAt, Activation session,
            long lastTxAt, SignalReport signal, QsoState phase, long lastHeardAt, long updatedAt, Contact contact,
            String note, List reports) {
        this.id = id;
        this.direction = direction;
        this.mode = mode;
        this.startedAt = startedAt;
        this.session = session;
        this.lastTxAt = lastTxAt;
        this.signal = signal;
        this.phase = phase;
        this.lastHeardAt = lastHeardAt;
        this.updatedAt = updatedAt;
        this.contact = contact;
        this.note = note;
        this.reports = reports;
    }

    /**
     * A null id or note becomes empty and a missing activation the normal log; the report lines
     * are copied, so the caller's list is not shared.
     */
    public static PendingQso create(String id, CallDirection direction, FtMode mode, long startedAt,
            Activation session, long lastTxAt, SignalReport signal, QsoState phase, long lastHeardAt, long updatedAt,
            Contact contact, String note, List reports) {
        return new PendingQso(id == null ? "" : id, direction, mode, startedAt,
                session == null ? Activation.normal() : session, lastTxAt, signal, phase, lastHeardAt, updatedAt,
                contact, note == null ? "" : note,
                Collections.unmodifiableList(new ArrayList(reports == null ? Collections.EMPTY_LIST : reports)));
    }
}
