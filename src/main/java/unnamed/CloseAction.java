/*
 * Runnable that closes the store on the given radio session's core when run.
 */
package unnamed;

public final class CloseAction implements ThrowingRunnable {

    public final RadioSession session;

    public CloseAction(RadioSession radioSession) {
        this.session = radioSession;
    }

    @Override
    public void run() {
        this.session.core.store.close();
    }
}
