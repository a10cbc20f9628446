/*
 * Turns one slot's decoder text into a SpotWindow of sorted Candidate decodes. Each line needs
 * three finite numbers before a "~" (score, time offset, frequency) and message text after it. A
 * line that fails any check is skipped. A compound RR73 message becomes two directed candidates.
 * Other messages are split into tokens to find callsigns, a grid and a report. Candidates from
 * every line are merged through AlignmentWindow.mergeInto, then sorted by exchange time and then
 * by frequency.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Ft8Parser {
    /**
     * Matches only upper case: two letters A–R, two digits, then an optional pair A–X, e.g. "FN31"
     * or "FN31PR".
     */
    public static final Pattern gridPattern = Pattern.compile("^[A-R]{2}[0-9]{2}([A-X]{2})?$");
    /**
     * An optional R, a sign and exactly two digits, e.g. "-12" or "R+05".
     */
    public static final Pattern signalReportPattern = Pattern.compile("^(R)?[+-][0-9]{2}$");
    /**
     * Used with matches(), so it rejects a message only if the whole message is this text.
     */
    public static final Pattern decodeErrorPattern = Pattern.compile("Decode message error [0-9]+");
    /**
     * Example "AA1AA RR73; BB2BB <CC3CC> -08" gives group 1 AA1AA, group 2 BB2BB, group 3 CC3CC
     * and group 4 -08. Matching ignores case.
     */
    public static final Pattern rr73MessagePattern = Pattern.compile("^([^\\s;]+)\\s+RR73;\\s+([^\\s;]+)\\s+<([^>]+)>\\s+([+-][0-9]{2})$", Pattern.CASE_INSENSITIVE);

    /**
     * The word, grid and report checks are case-sensitive, so lowercase "cq" gets past the first
     * check. Both callers in parseSpots upper-case tokens first.
     */
    public static boolean isCallsign(String rawToken) {
        if ("CQ".equals(rawToken) ||
                "DE".equals(rawToken) ||
                "RR73".equals(rawToken) ||
                "RRR".equals(rawToken) ||
                "73".equals(rawToken)) {
            return false;
        }

        if (gridPattern.matcher(rawToken).matches()) {
            return false;
        }

        if (signalReportPattern.matcher(rawToken).matches()) {
            return false;
        }

        return BelletoUtils.isPlausibleCallsign(rawToken);
    }

    public static String normalizeCallsign(String callsign) {
        // Null becomes the empty string, so the method never returns null.
        String normalized = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
        // Brackets are stripped only when something lies between them: "<AB1CD>" becomes "AB1CD",
        // while "<>" stays as it is.
        if (normalized.length() > 2 && normalized.startsWith("<") && normalized.endsWith(">")) {
            return normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }

    public static SpotWindow parseSpots(long slotStartMillis, FtMode mode, String text) {
        List<Candidate> allDecodes = new ArrayList<Candidate>();
        // \R splits on \n, \r\n or \r. Null text yields no lines and an empty window.
        String[] lines = text == null ? new String[0] : text.split("\\R");
        for (String line : lines) {
            List<Candidate> lineDecodes = new ArrayList<Candidate>();

            // The limit of 2 keeps any later "~" inside the message. A line without "~" is
            // dropped.
            String[] upstreamSplit = line.split("~", 2);

            if (upstreamSplit.length != 2) {
                continue;
            }

            // Only the last three fields are read as numbers, so extra leading fields do not shift
            // score, dt or frequency.
            String[] preFields = upstreamSplit[0].trim().split("\\s+");

            if (preFields.length < 3) {
                continue;
            }

            double score;
            double dt;
            double frequency;
            try {
                score = Double.parseDouble(preFields[preFields.length - 3]);
                dt = Double.parseDouble(preFields[preFields.length - 2]);
                frequency = Double.parseDouble(preFields[preFields.length - 1]);
            } catch (NumberFormatException error) {
                continue;
            }

            // Double.parseDouble accepts "NaN" and "Infinity", so this check drops them.
            if (!Double.isFinite(score) || !Double.isFinite(dt) || !Double.isFinite(frequency)) {
                continue;
            }

            FrameKind frameKind = FrameKind.UNKNOWN;
            // Exactly three fields means no leading kind token, which yields BP. With more fields,
            // the first is matched by name ignoring case, and UNKNOWN is the fallback.
            if (preFields.length == 3) {
                frameKind = FrameKind.BP;
            } else {
                // The leading token names the frame kind; AP_POLICY is never taken from it.
                for (FrameKind kind : FrameKind.values()) {
                    if (kind != FrameKind.AP_POLICY && kind.name().equalsIgnoreCase(preFields[0])) {
                        frameKind = kind;
                        break;
                    }
                }
            }
            // Any "C=" field overrides the default and the last one wins. For example "C=0.8"
            // gives 0.8, while "C=x" or "C=NaN" gives 0.
            double diagnosticWeight = frameKind.reserved ? 0.62d : 1.0d;
            for (String field : preFields) {
                if (field.startsWith("C=")) {
                    double confidence = 0d;
                    try { confidence = Double.parseDouble(field.substring(2)); }
                    catch (NumberFormatException ignored) {}
                    diagnosticWeight = Double.isFinite(confidence) ? confidence : 0d;
                }
            }
            // Example: slotStartMillis 60000, getSlackMs() 500 and dt 0.3 give spotTime 60000 +
            // 500 + 300 = 60800.
            long slotEnd = slotStartMillis + mode.getSlackMs();
            long spotTime = slotEnd + Math.round(dt * 1000d);

            // Runs of whitespace are collapsed before the pattern tests, so "AA1AA   RR73;" still
            // matches.
            String message = upstreamSplit[1].trim().replaceAll("\\s+", " ");
            if (message.isEmpty() || decodeErrorPattern.matcher(message).matches()) {
                continue;
            }

            // The parity comes from the slot index. With slotMs 15000, a start of 45000 is index
            // 3. floorDiv keeps negative starts in the right slot.
            OperatorId txSyncState = BelletoUtils.parityOf(
                    Math.floorDiv(slotStartMillis, mode.slotMs));

            // A compound "CALL1 RR73; CALL2 <CALL3> +NN" message is split into two directed decodes.
            Matcher rr73 = rr73MessagePattern.matcher(message);
            if (rr73.matches()) {
                String dxCall = normalizeCallsign(rr73.group(1));
                String homeCall = normalizeCallsign(rr73.group(2));
                String homeGrid = normalizeCallsign(rr73.group(3));
                String finalReport = rr73.group(4).toUpperCase(Locale.US);
                // The bracketed value has to pass isCallsign as well, and it is stored as the
                // grid. If any of the three fails, the line becomes one OTHER candidate with no
                // call fields.
                if (isCallsign(dxCall) && isCallsign(homeCall) && isCallsign(homeGrid)) {
                    // For the example above this gives "AA1AA CC3CC RR73", directed at AA1AA, with
                    // no report.
                    String firstMessage = new StringBuilder(dxCall).append(" ").append(homeGrid).append(" RR73").toString();
                    lineDecodes.add(new Candidate(
                            mode,
                            spotTime,
                            score,
                            dt,
                            (int) Math.round(frequency),
                            firstMessage,
                            CallType.DIRECTED,
                            txSyncState,
                            homeGrid,
                            dxCall,
                            null,
                            null,
                            frameKind,
                            diagnosticWeight));
                    // The second candidate is built from homeCall, the bracketed value and the
                    // report, and it is the only one of the two that carries the report.
                    String secondMessage = CodeUtils.appendTwo(
                            new StringBuilder(homeCall).append(" ").append(homeGrid),
                            " ",
                            finalReport);
                    lineDecodes.add(new Candidate(
                            mode,
                            spotTime,
                            score,
                            dt,
                            (int) Math.round(frequency),
                            secondMessage,
                            CallType.DIRECTED,
                            txSyncState,
                            homeGrid,
                            homeCall,
                            null,
                            finalReport,
                            frameKind,
                            diagnosticWeight));
                } else {
                    lineDecodes.add(new Candidate(
                            mode,
                            spotTime,
                            score,
                            dt,
                            (int) Math.round(frequency),
                            message,
                            CallType.OTHER,
                            txSyncState,
                            null,
                            null,
                            null,
                            null,
                            frameKind,
                            diagnosticWeight));
                }
                allDecodes.addAll(lineDecodes);
                // The generic tokenising below is skipped for compound messages.
                continue;
            }

            String[] rawTokens = message.trim().split("\\s+");
            List<String> parts = new ArrayList<String>();
            List<String> callParts = new ArrayList<String>();
            String gridToken = null;
            String reportToken = null;

            for (String part : rawTokens) {
                String upperPart = part.toUpperCase(Locale.US);
                parts.add(upperPart);
                // Only the first grid and the first report are kept. Every token is also tested as
                // a callsign after its brackets are stripped.
                if (gridToken == null && gridPattern.matcher(upperPart).matches()) {
                    gridToken = upperPart;
                }
                if (reportToken == null && signalReportPattern.matcher(upperPart).matches()) {
                    reportToken = upperPart;
                }

                String c = normalizeCallsign(upperPart);
                if (isCallsign(c)) {
                    callParts.add(c);
                }
            }

            RadioOperatingController spot;
            // CQ itself fails isCallsign, so the spotted call is the first real callsign: "CQ
            // AB1CD FN31" gives AB1CD with grid FN31.
            if (!parts.isEmpty() && "CQ".equals(parts.get(0))) {
                spot = new RadioOperatingController(
                        CallType.CQ,
                        callParts.isEmpty() ? null : callParts.get(0),
                        null,
                        gridToken,
                        reportToken);
            } else if (callParts.size() >= 2) {
                String lastTok = parts.get(parts.size() - 1);
                // A closing RR73, RRR or 73 clears any grid found earlier in the message.
                if ("RR73".equals(lastTok)
                        || "RRR".equals(lastTok)
                        || "73".equals(lastTok)) {
                    gridToken = null;
                }

                // The second callsign goes into the second slot and the first into the third.
                // These are read back as Candidate's call fields at the end of the loop.
                spot = new RadioOperatingController(
                        CallType.DIRECTED,
                        callParts.get(1),
                        callParts.get(0),
                        gridToken,
                        reportToken);
            } else if (callParts.size() == 1) {
                spot = new RadioOperatingController(
                        CallType.OTHER,
                        callParts.get(0),
                        null,
                        gridToken,
                        reportToken);
            } else {
                // No callsign at all still yields an OTHER candidate, which carries any grid or
                // report found.
                spot = new RadioOperatingController(
                        CallType.OTHER,
                        null,
                        null,
                        gridToken,
                        reportToken);
            }

            // Here the controller only holds five values. Its slots are cast in order into the
            // Candidate fields.
            lineDecodes.add(new Candidate(
                    mode,
                    spotTime,
                    score,
                    dt,
                    (int) Math.round(frequency),
                    message,
                    (CallType) spot.first,
                    txSyncState,
                    (String) spot.second,
                    (String) spot.third,
                    (String) spot.fourth,
                    (String) spot.fifth,
                    frameKind,
                    diagnosticWeight));

            allDecodes.addAll(lineDecodes);
        }

        List<Candidate> unique = new ArrayList<Candidate>();
        AlignmentWindow.mergeInto(unique, allDecodes, 1);
        // Ties on exchange time go to the lower frequencyHz first.
        unique.sort(Comparator
                .comparingLong((Candidate spot) -> spot.getExchangeTime())
                .thenComparingInt(spot -> spot.frequencyHz));
        // Null text is stored as the empty string.
        return new SpotWindow(mode, slotStartMillis, text == null ? "" : text, unique, null);
    }
}
