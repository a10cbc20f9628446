/*
 * Three session modes, declared in the order recovery, transmit, normal.
 */
package unnamed;

public enum SessionMode {
    RECOVERY, TRANSMIT, NORMAL;
}
