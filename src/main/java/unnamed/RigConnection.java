package unnamed;

/**
 * The rig link as the manual QSO frequency read sees it: whether a rig is connected, whether that
 * rig can report its dial frequency over CAT, and the id of the current connection, so a read
 * that finishes after a reconnect can tell it belongs to an older one.
 */
public interface RigConnection {
    boolean isConnected();

    boolean supportsFrequencyRead();

    long connectionId();
}
