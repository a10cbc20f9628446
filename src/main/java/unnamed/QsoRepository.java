package unnamed;

import java.util.function.Supplier;

/**
 * Turns the logbook's stored rows back into QSO objects after a restart (Logbook holds the DAO and
 * the executor): the logged QSO a transaction points at, and the activation a pending QSO belongs
 * to. activation gives the activation the station operates under now.
 */
public final class QsoRepository {
    public final Supplier<Activation> activation;

    public QsoRepository(Supplier<Activation> activation) {
        this.activation = activation;
    }

    /**
     * The logged QSO a pending transaction points at, read through the stored copy's own mapping
     * (StoredQso.toQso); a row whose mode no longer parses keeps only its id and call.
     */
    public Contact toContact(StoredQso row) {
        QsoRecord2 qso;
        try {
            qso = row.toQso();
        } catch (IllegalStateException unreadable) {
            return new Contact(row.id, row.partner, "", "", "", row.endMillis);
        }
        return new Contact(qso.recordId, qso.callsign, qso.gridSquare, qso.rstSent, qso.rstReceived, qso.endMillis);
    }

    /**
     * The activation a pending QSO transaction ran under, from its activity columns: the normal log
     * for a NORMAL or unknown kind, else that kind's activation of the stored reference.
     */
    public Activation toSession(QsoRow row) {
        MessageMode kind = MessageMode.parse(row.activityKind);
        if (kind == null || kind == MessageMode.NORMAL || row.activityReference == null
                || row.activityReference.trim().isEmpty()) {
            return Activation.normal();
        }
        return Activation.fromKind(kind, row.activityReference, row.activityStartedAtMillis, row.activitySessionId,
                row.includePotaReferenceInComment, false, false);
    }

    /**
     * The activation a restored QSO belongs to: the current program activation when the QSO started
     * within it, otherwise the normal log.
     */
    public Activation toSession(PendingQsoRow row) {
        Activation current = activation == null ? null : activation.get();
        if (current == null || !current.isProgramActivation()) {
            return Activation.normal();
        }
        boolean started = row.startedAt >= current.startMs;
        boolean notEnded = current.endMs <= 0L || row.startedAt <= current.endMs;
        return started && notEnded ? current : Activation.normal();
    }
}
