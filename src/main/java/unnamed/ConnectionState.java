/*
 * Five connection phases, from disconnected through receive and transmit to recovering.
 */
package unnamed;

public enum ConnectionState {
    DISCONNECTED,
    RX,
    TX_RESERVED,
    TX_ACTIVE,
    RECOVERING
}
