/*
 * Callback that receives a readiness report together with its transmit window.
 */
package unnamed;

public interface ResultCallback2 {
    void onResult(ReadinessReport report, TxWindow frameSpec);
}
