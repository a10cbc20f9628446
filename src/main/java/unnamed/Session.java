package unnamed;

/**
 * All five methods are abstract, so every implementation must supply each one.
 */
public interface Session {
    void showMessage(String str);

    boolean accept(DispatchRunnable4 dispatchRunnable4);

    void attach(Candidate candidate, String str);

    void reset();

    Candidate open(TxRequest txRequest);
}
