package unnamed;

/**
 * What a CAT read after transmitting checks before it runs: the radio session (its committed
 * sequence and mode), the transmit control (inhibit and keying), the CAT hub that does the read,
 * and the callsign the read is for.
 */
public final class ChangeGuard {
    public final RadioSession radio;
    public final TxController tx;
    public final RuntimeServiceHub cat;
    public final String callsign;

    public ChangeGuard(RadioSession radio, TxController tx, RuntimeServiceHub cat, String callsign) {
        this.radio = radio;
        this.tx = tx;
        this.cat = cat;
        this.callsign = callsign;
    }
}
