/*
 * Five readiness flags for a radio setup and a one-line summary of them.
 */
package unnamed;

public final class RadioStatus3 {
    public final boolean rxOk;
    public final boolean txOk;
    public final boolean usbOk;
    public final boolean controlOk;
    public final boolean levelOk;

    public RadioStatus3(final boolean rxOk, final boolean txOk, final boolean usbOk, final boolean controlOk, final boolean levelOk) {
        this.rxOk = rxOk;
        this.txOk = txOk;
        this.usbOk = usbOk;
        this.controlOk = controlOk;
        this.levelOk = levelOk;
    }

    public static String statusText(final boolean ok) {
        String s;
        if (ok) {
            s = "ok";
        }
        else {
            s = "missing";
        }
        return s;
    }

    public final String describe() {
        // The level flag has its own wording. With all flags true except level, the result is
        // "Radio: RX ok TX ok USB ok Control ok Level calibration recommended".
        return "Radio: RX " + statusText(this.rxOk) + " TX " + statusText(this.txOk) + " USB " + statusText(this.usbOk) + " Control " + statusText(this.controlOk) + " Level " + (this.levelOk ? "ok" : "calibration recommended");
    }
}
