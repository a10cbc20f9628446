package unnamed;

/** Whether text has the shape of an amateur call. */
public final class CallsignValidator {
    public static boolean isValid(String call) {
        return call != null && Rr73Message.isValidCallsign(BelletoUtils.normalizeUpper(call));
    }
}
