/*
 * Four constants, RX, TX, CONTEXT and LOG, carrying no data or behaviour.
 */
package unnamed;

public enum LogChannel {
    RX,
    TX,
    CONTEXT,
    LOG;

    private LogChannel() {
    }
}
