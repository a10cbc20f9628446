package unnamed;

/** Keeps the open operator sessions and delivers their events. */
public interface SessionRegistry {
    void clearSessions();

    SessionHandle openSession(SessionRequest request);

    void closeSession(SessionHandle handle, String reason);

    boolean postEvent(SessionEvent event);
}
