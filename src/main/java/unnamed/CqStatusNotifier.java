/*
 * Writes a CQ status line to the session host's log when run: mode 0 announces an automatic start
 * of the highest-priority caller, and any other mode announces the end of the session.
 */
package unnamed;

public final class CqStatusNotifier implements Runnable {
    public final int mode;

    public final QsoActionPanel session;

    public CqStatusNotifier(QsoActionPanel session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final void run() {
        int i = this.mode;
        QsoActionPanel session = this.session;
        switch (i) {
            case 0:
                ((MainActivityBridge) session.host).logMessage("CQ response received. Starting the highest-priority caller automatically.");
                break;
            default:
                ((MainActivityBridge) session.host).logByKind("CQ session ended after decoding the final response window");
                break;
        }
    }
}
