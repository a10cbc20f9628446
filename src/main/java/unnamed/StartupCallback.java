package unnamed;

/** The receiver of a StartupAttempt's failure: the radio startup that queued the attempt. */
public final class StartupCallback {
    public final Object session;

    public StartupCallback(Object session) {
        this.session = session;
    }
}
