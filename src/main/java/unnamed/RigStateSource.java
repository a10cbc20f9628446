package unnamed;

/**
 * The rig's last CAT reading (mode and transmit state), kept so the receive loop can check the
 * rig every window without a CAT query of its own.
 */
public final class RigStateSource {
    /** Unknown and unverified until the rig has been read once. */
    public volatile RadioStatus2 rig = new RadioStatus2(null, null, null, null, null, null, null, null);

    /** A new reading replaces the held one, keeping what the new reading leaves unknown. */
    public synchronized void update(RadioStatus2 reading) {
        RadioStatus2 previous = this.rig;
        this.rig = reading == null ? previous : reading.merge(previous);
    }
}
