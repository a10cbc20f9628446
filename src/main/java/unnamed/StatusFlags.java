/*
 * Immutable set of transmitting, receiving and armed flags, fixed at construction.
 */
package unnamed;

public final class StatusFlags {
    public final boolean transmitting;
    public final boolean receiving;
    public final boolean armed;

    public StatusFlags(boolean transmitting, boolean receiving, boolean armed) {
        this.transmitting = transmitting;
        this.receiving = receiving;
        this.armed = armed;
    }
}
