package unnamed;

/**
 * What the TX indicator strip shows for one update: whether a transmission is under way at all,
 * whether it is keyed now, its phase (3 while the reply window is received) and the latest meter
 * reception, whose explicit transmitting == FALSE keeps the strip from showing TX.
 */
public final class TxIndicatorState {
    public final boolean active;
    public final boolean transmitting;
    public final int phase;
    public final MeterReadings reception;

    public TxIndicatorState(boolean active, boolean transmitting, int phase, MeterReadings reception) {
        this.active = active;
        this.transmitting = transmitting;
        this.phase = phase;
        this.reception = reception;
    }
}
