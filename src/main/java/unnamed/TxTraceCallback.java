/*
 * Posts each UI update to the main activity's dispatcher under the tag "qso-tx-trace-drain", using
 * the post result as the filter's answer, and shows a "TX task failed" message for each logged
 * error.
 */
package unnamed;

public final class TxTraceCallback implements Filter<UiUpdate>, ErrorLogger {
    public final AppSupport owner;

    public TxTraceCallback(AppSupport appSupport) {
        this.owner = appSupport;
    }

    @Override
    public boolean matches(UiUpdate call) {
        return ((MainActivityBridge) this.owner.primary).activity.dispatcher.post(call, "qso-tx-trace-drain");
    }

    @Override
    public void log(String message, Throwable throwable) {
        ((MainActivityBridge) this.owner.primary).showMessage("TX task failed: " + throwable);
    }
}
