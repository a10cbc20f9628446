/*
 * Logs a QSO completion for one event through the controller's callback, with idx choosing the
 * form. Index 0 writes a readable message through logMessage; any other index writes a key=value
 * diagnostic line through logByKind. Both name event.callsign.
 */
package unnamed;

public final class QsoCompletionLogger implements Runnable
{
    public QsoCompletionLogger(
        final QsoCompletionController one,
        final CompletionEvent val,
        final int idx
    ) {
        this.idx = idx;
        this.owner = one;
        this.event = val;
    }

    public final int idx;
    public final QsoCompletionController owner;
    public final CompletionEvent event;

    @Override
    public void run() {
        switch(idx) {
            case 0: {
                // The cast needs callsign to be a String or null; a null prints as "null".
                owner.callback.logMessage(
                    "QSO complete with " + (String) event.callsign + ". CQ callers retained; TX hold and "
                        + "readiness checks still apply."
                );
                break;
            }
            default: {
                owner.callback.logByKind(
                    "Inbound QSO completion: completed=" + (String) event.callsign
                        + " current=none action=retain-CQ-callers"
                );
                break;
            }
        }
    }

}
