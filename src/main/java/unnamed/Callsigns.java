package unnamed;

/** Call helpers under the names the activation and logbook code use. */
public final class Callsigns {
    public static String normalize(String call) {
        return BelletoUtils.normalizeUpper(call);
    }

    public static String normalizeCallsign(String call) {
        return BelletoUtils.normalizeUpper(call);
    }

    public static boolean isValidCallsign(String call) {
        return !call.isEmpty() && Rr73Message.isValidCallsign(call);
    }

    /** Same station, portable and prefix forms included. */
    public static boolean same(String first, String second) {
        return BelletoUtils.callsignsMatch(first, second);
    }
}
