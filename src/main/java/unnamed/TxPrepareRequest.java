package unnamed;

/**
 * CAT TX preparation, run on the radio's transport thread: the queue moves from RX to
 * TX_RESERVED with the given message as reason. TRUE when the transport is (now) reserved for TX,
 * FALSE when its state does not allow a reservation (disconnected, keyed or recovering).
 */
public final class TxPrepareRequest implements CallableAction {
    public final RadioCommandQueue transport;
    public final String message;

    public TxPrepareRequest(RadioCommandQueue transport, String message) {
        this.transport = transport;
        this.message = message;
    }

    @Override
    public Object call() {
        ConnectionState current = transport.state;
        if (current == ConnectionState.TX_RESERVED) {
            return Boolean.TRUE;
        }
        if (current != ConnectionState.RX) {
            return Boolean.FALSE;
        }
        transport.setState(ConnectionState.TX_RESERVED, message);
        return Boolean.TRUE;
    }
}
