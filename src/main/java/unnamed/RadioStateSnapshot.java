/*
 * Holds one reading of radio state: a state code from 1 to 6, numeric fields, a detail string and
 * an enabled flag, all final. describe renders these as a single space-separated key=value line.
 */
package unnamed;

public final class RadioStateSnapshot {
    public final int state;
    public final long generation;
    public final long transmitCount;
    public final long radioRx;
    public final long captureResume;
    public final long cleanAfter;
    public final String detail;
    public final boolean enabled;
    // True in state 1 (READY): the RX path has come back and no recovery is pending.
    public final boolean recovered;

    public RadioStateSnapshot(int state, long generation, long transmitCount,
                              long radioRx, long captureResume, long cleanAfter,
                              String detail, boolean enabled) {
        this.state = state;
        this.generation = generation;
        this.transmitCount = transmitCount;
        this.radioRx = radioRx;
        this.captureResume = captureResume;
        this.cleanAfter = cleanAfter;
        this.detail = detail;
        this.enabled = enabled;
        this.recovered = state == 1;
    }

    public final String describe() {
        String stateName;
        // Example: state 3 with generation 2, tx 5, radioRx 10, captureResume 0, cleanAfter 0 and
        // empty detail gives "state=WAITING_FOR_RADIO_RX generation=2 tx=5 radioRx=10
        // captureResume=0 cleanAfter=0". Any code outside 1 to 6 makes describe throw
        // NullPointerException; the constructor accepts it.
        switch (state) {
            case 1:
                stateName = "READY";
                break;
            case 2:
                stateName = "TRANSMITTING";
                break;
            case 3:
                stateName = "WAITING_FOR_RADIO_RX";
                break;
            case 4:
                stateName = "WAITING_FOR_CAPTURE";
                break;
            case 5:
                stateName = "SETTLING";
                break;
            case 6:
                stateName = "DEGRADED";
                break;
            default:
                throw null;
        }
        StringBuilder builder = new StringBuilder()
                .append("state=").append(stateName)
                .append(" generation=").append(generation)
                .append(" tx=").append(transmitCount)
                .append(" radioRx=").append(radioRx)
                .append(" captureResume=").append(captureResume)
                .append(" cleanAfter=").append(cleanAfter);
        // detail must be non-null; an empty detail is left out, and "usb" would add "
        // detail='usb'".
        if (!detail.isEmpty()) {
            builder.append(CodeUtils.concatThree(" detail='", detail, "'"));
        }
        return builder.toString();
    }
}
