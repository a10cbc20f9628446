package unnamed;

/**
 * All five methods are abstract, so every implementation must supply each one.
 */
public interface Session {
    void showMessage(String str);

    boolean accept(DispatchRunnable4 dispatchRunnable4);

    /** Hands the display task to the session, as accept does; false when the session refused it. */
    default boolean post(DispatchRunnable4 task) {
        return accept(task);
    }

    void attach(Candidate candidate, String str);

    void reset();

    Candidate open(TxRequest txRequest);
}
