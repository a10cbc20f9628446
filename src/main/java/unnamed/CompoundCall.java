package unnamed;

import java.util.Locale;

/**
 * A waiting caller answered in the same transmission as the current station (the fox's compound
 * message): our call and the caller it adds. Only a plain callsign fits the compound message; a
 * call with a prefix or suffix ("/") needs its own exchange.
 */
public class CompoundCall {
    public final String ownCall;
    public final StationEntry caller;

    public CompoundCall(String ownCall, StationEntry caller) {
        this.ownCall = ownCall;
        this.caller = caller;
    }

    /**
     * The verdict for answering caller together with the current station, as a ValueTriple of the
     * caller, the compound call (null when it cannot be made) and the FoxVerdict: COMPOUND for a
     * valid plain callsign, NO_WAITING_CALLER when the caller cannot join the compound message.
     */
    public static ValueTriple resolve(StationEntry caller, String ownCall) {
        String call = caller == null || caller.callsign == null ? "" : caller.callsign.trim();
        if (call.isEmpty() || call.indexOf('/') >= 0 || !Callsigns.isValidCallsign(call)) {
            return new ValueTriple(caller, null, FoxVerdict.NO_WAITING_CALLER);
        }
        return new ValueTriple(caller, new CompoundCall(ownCall, caller), FoxVerdict.COMPOUND);
    }

    /** The call the compound message answers next: the caller's, upper case. */
    public String displayCall() {
        return caller.callsign.trim().toUpperCase(Locale.US);
    }
}
