package unnamed;

/** The station queue and the QSO session, handed around together for the receive and TX views. */
public final class ResultPair2 {
    public final QsoQueueManager stations;
    public final QsoSession session;

    public ResultPair2(QsoQueueManager stations, QsoSession session) {
        this.stations = stations;
        this.session = session;
    }

    /** A QSO of the pair's session is under way. */
    public boolean isSet() {
        return session != null && session.isActive();
    }
}
