package unnamed;

/** The operator sessions a radio session hands on to its operator service's registry. */
public interface LibXrayHandle {
    void clearSessions();

    SessionHandle openSession(SessionRequest request);

    void closeSession(SessionHandle handle, String reason);

    boolean postEvent(SessionEvent event);
}
