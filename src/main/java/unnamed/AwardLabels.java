package unnamed;

/**
 * The ADIF names of one activation program: the SIG value, and the fields that carry the
 * operator's and the other station's references. An empty field name means the program has no
 * field of its own and is written through SIG/SIG_INFO only.
 */
public final class AwardLabels {
    public final String sigLabel;
    public final String myRefField;
    public final String theirRefField;
    /** Whether SIG/SIG_INFO are also written for this program. */
    public final boolean writeSig;
    // The same three names in tuple order, as the ADIF reader reads them.
    public final String first;
    public final String second;
    public final String third;
    /*
     * The worked-call summary that NetworkClockSync.buildSummary builds from the journal: each
     * call worked under the current station call with what was logged for it, every reference
     * logged, the calls whose records carry no station call, and whether no station call is set.
     * The ADIF names above are empty in a summary.
     */
    public final java.util.Map<String, SessionState2> calls;
    public final java.util.Set<String> references;
    public final java.util.Set<String> unparsedCalls;
    public final boolean noStationCall;

    public AwardLabels(java.util.HashMap<String, SessionState2> calls, java.util.HashSet<String> references,
                       java.util.HashSet<String> unparsedCalls, boolean noStationCall) {
        this.sigLabel = "";
        this.myRefField = "";
        this.theirRefField = "";
        this.writeSig = false;
        this.first = "";
        this.second = "";
        this.third = "";
        this.calls = java.util.Collections.unmodifiableMap(calls);
        this.references = java.util.Collections.unmodifiableSet(references);
        this.unparsedCalls = java.util.Collections.unmodifiableSet(unparsedCalls);
        this.noStationCall = noStationCall;
    }

    public AwardLabels(String sigLabel, String myRefField, String theirRefField, boolean writeSig) {
        this.sigLabel = sigLabel == null ? "" : sigLabel;
        this.myRefField = myRefField == null ? "" : myRefField;
        this.theirRefField = theirRefField == null ? "" : theirRefField;
        this.writeSig = writeSig;
        this.first = this.sigLabel;
        this.second = this.myRefField;
        this.third = this.theirRefField;
        this.calls = java.util.Collections.emptyMap();
        this.references = java.util.Collections.emptySet();
        this.unparsedCalls = java.util.Collections.emptySet();
        this.noStationCall = false;
    }

    /** The exception's simple class name and message, for log lines. */
    public static String describe(Throwable error) {
        if (error == null) return "unknown error";
        String message = error.getMessage();
        return message == null || message.isEmpty()
                ? error.getClass().getSimpleName()
                : error.getClass().getSimpleName() + ": " + message;
    }

    public static String describeFailure(Throwable error) {
        return describe(error);
    }

    /** A callsign, prefix or entity code as the award tallies compare it: trimmed, upper case, never null. */
    public static String normalizeCall(String value) {
        return value == null ? "" : value.trim().toUpperCase(java.util.Locale.US);
    }

    /** A program reference (such as a park code) compared the same way as a callsign. */
    public static String normalizeReference(String value) {
        return normalizeCall(value);
    }
}
