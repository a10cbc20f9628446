package unnamed;

/**
 * The CQ session's view of its host: the transmit log, the operating-state save, the local TX
 * history it keeps (start adds an entry for a request, notify removes one with the reason) and the
 * radio thread that commands are posted to.
 */
public interface CqHost {
    void log(String message);

    void stop();

    Candidate start(TxRequest request);

    void notify(Candidate entry, String text);

    boolean postRadio(Runnable command);
}
