/*
 * Runnable that reports one auto-arm outcome through the call handler held in session.target,
 * choosing the message by the mode fixed at construction. Modes 0 and 1 log an "auto-arm-blocked:"
 * event through the handler's host, and mode 1 also attaches a session description built from the
 * bridge's radio flags. Mode 2 and every other mode write an info line to the bridge's file log
 * instead. session.target must be a CallHandler, and host.bridge a MainActivityBridge where it is
 * used, or the casts throw ClassCastException.
 */
package unnamed;

public final class AutoArmTask implements Runnable {
    public final int mode;

    public final SessionAdapter state;

    public AutoArmTask(SessionAdapter state, int mode) {
        this.mode = mode;
        this.state = state;
    }

    @Override
    public final void run() {
        int action = this.mode;
        SessionAdapter session = this.state;
        switch (action) {
        case 0: {
            CallHandler qso = (CallHandler) session.target;
            String reason = "swr-protection";
            qso.host.logEvent("auto-arm-blocked:" + reason, null, "");
            break;
        }
        case 1: {
            CallHandler qso = (CallHandler) session.target;
            AppLogger host = qso.host;
            MainActivityBridge holder = (MainActivityBridge) host.bridge;
            // The flags are read at run time, so the description reflects the radio state when the
            // task runs, not when it was queued.
            int flags = holder.getRadioFlags();
            String reason =
                    "policy-gate";
            host.logEvent("auto-arm-blocked:" + reason,
                    null,
                    holder.activity.qsoSession.describe(flags));
            break;
        }
        case 2: {
            CallHandler callee = (CallHandler) session.target;
            MainActivityBridge qso = (MainActivityBridge) callee.host.bridge;
            // state() must return a non-null enum here, because its name() is concatenated into
            // the phase part of the line.
            qso.logInfoToFile("Prepared QSO automatic TX requested: trigger=automation-ready call="
                            + qso.activity.qsoSession.getCallSign()
                            + " phase="
                            + qso.activity.qsoSession.state().name());
            break;
        }
        // Catches every mode other than 0, 1 and 2, so any unexpected mode logs the stale-state
        // recovery line.
        default: {
            CallHandler qso = (CallHandler) session.target;
            MainActivityBridge host = (MainActivityBridge) qso.host.bridge;
            host.logInfoToFile("QSO rearm stale-state recovery: idle transmitter with pending rearm request; cleared stale TX state and restarting auto-arm");
        }
        }
    }
}
