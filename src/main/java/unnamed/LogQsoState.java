package unnamed;

/**
 * The activity's watch on the QSO session whose decodes are logged: the session that
 * SessionAdapter.retryDecode checks a scheduled retry against.
 */
public final class LogQsoState {
    public final QsoSession session;

    public LogQsoState(QsoSession session) {
        this.session = session;
    }
}
