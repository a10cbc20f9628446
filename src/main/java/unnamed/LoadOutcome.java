/*
 * Holds the result of a load: the alert set obtained, whether the load succeeded, and a message.
 */
package unnamed;

public final class LoadOutcome {

    public final NwsAlertSet status;
    public final boolean ok;
    public final String message;

    public LoadOutcome(NwsAlertSet status, boolean ok, String message) {
        this.status = status;
        this.ok = ok;
        this.message = message;
    }
}
