/*
 * Turns native decoder text into DecodedSpot rows. Each row reads "<header> ~ <message>": the last
 * three header tokens are SNR, DT and frequency, an optional leading token names the decode
 * method, and a "C=" token overrides confidence. The message is then either split into two
 * directed spots for a Fox handoff or classified as CQ, directed or other by scanning its tokens
 * for callsigns, a grid and a report. parse collects every row and orders the spots by time, then
 * by audio frequency.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure parser for the text rows emitted by the native decoder bridge. */
final class FtxDecoderParser {
    /**
     * Matches a four-character grid with an optional two-letter subsquare, in uppercase only;
     * callers uppercase tokens before testing.
     */
    private static final Pattern GRID_PATTERN =
            Pattern.compile("^[A-R]{2}[0-9]{2}([A-X]{2})?$");
    private static final Pattern REPORT_PATTERN = Pattern.compile("^(R)?[+-][0-9]{2}$");
    private static final Pattern FOX_HANDOFF_PATTERN = Pattern.compile(
            "^([^\\s;]+)\\s+RR73;\\s+([^\\s;]+)\\s+<([^>]+)>\\s+([+-][0-9]{2})$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches an optional prefix and slash, one to three characters, a digit and one to four
     * letters, then an optional suffix; grids and reports can also fit this pattern, which
     * isCallsign rules out.
     */
    private static final Pattern CALLSIGN_PATTERN =
            Pattern.compile("^(?:[A-Z0-9]{1,4}/)?[A-Z0-9]{1,3}[0-9][A-Z]{1,4}(?:/[A-Z0-9]{1,4})?$");

    private FtxDecoderParser() {}

    /**
     * Null output becomes "" and the raw text is kept in the window, while lines that do not parse
     * add nothing. List.sort is stable, so spots with the same time and frequency keep their line
     * order.
     */
    static DecodeWindow parse(String rawOutput, DigitalMode mode, long captureStartMillis) {
        List<DecodedSpot> spots = new ArrayList<>();
        String output = rawOutput == null ? "" : rawOutput;
        for (String line : output.split("\\R")) {
            spots.addAll(parseSpotLines(line, mode, captureStartMillis));
        }
        spots.sort(Comparator.comparingLong((DecodedSpot spot) -> spot.timestampMillis)
                .thenComparingInt(spot -> spot.audioFrequency));
        return new DecodeWindow(mode, captureStartMillis, output, spots);
    }

    /**
     * For a Fox handoff line, this returns the RR73 spot, which is the first of the two.
     */
    static DecodedSpot parseSpotLine(String line, DigitalMode mode, long captureStartMillis) {
        List<DecodedSpot> spots = parseSpotLines(line, mode, captureStartMillis);
        return spots.isEmpty() ? null : spots.get(0);
    }

    private static List<DecodedSpot> parseSpotLines(String line, DigitalMode mode, long captureStartMillis) {
        List<DecodedSpot> spots = new ArrayList<>();
        // A limit of 2 splits only at the first tilde, so any later tildes stay in the message.
        String[] columns = line.split("~", 2);
        if (columns.length != 2) return spots;
        String[] header = columns[0].trim().split("\\s+");
        if (header.length < 3) return spots;
        final double snr;
        final double dt;
        final double frequency;
        try {
            // Reading from the end lets a method token or a C= token sit before the numbers. For
            // example, "-5 0.3 1500 ~ ..." has three tokens, so the method is BP with an SNR of
            // -5, a DT of 0.3 and 1500 Hz.
            snr = Double.parseDouble(header[header.length - 3]);
            dt = Double.parseDouble(header[header.length - 2]);
            frequency = Double.parseDouble(header[header.length - 1]);
        } catch (NumberFormatException ignored) {
            return spots;
        }
        DecodeMethod method = header.length == 3 ? DecodeMethod.BP
                : DecodeMethod.fromToken(header[0]);
        // A later "C=" token replaces this default; if several appear the last one wins, and an
        // unparsable one sets 0.
        double confidence = method.suspect ? 0.62d : 1.0d;
        for (String item : header) {
            if (!item.startsWith("C=")) continue;
            try {
                confidence = Double.parseDouble(item.substring(2));
            } catch (NumberFormatException ignored) {
                confidence = 0.0d;
            }
        }

        String message = columns[1].trim().replaceAll("\\s+", " ");
        if (message.isEmpty()) return spots;
        // DT is in seconds, so a DT of 0.3 adds 300 ms to the mode's waveform offset plus the
        // capture start.
        long timestamp = mode.txWaveformStartMillis()
                + captureStartMillis + Math.round(dt * 1000d);
        SlotParity txSlotParity = SlotParity.at(captureStartMillis, mode);
        Matcher foxHandoff = FOX_HANDOFF_PATTERN.matcher(message);
        // A line such as "A RR73; B <F> -12" yields "A F RR73" and "B F -12", both sent by F. If
        // any of the three tokens is not a callsign, the line falls through to the general
        // analysis.
        if (foxHandoff.matches()) {
            String current = normalizeCallsignToken(foxHandoff.group(1));
            String next = normalizeCallsignToken(foxHandoff.group(2));
            String fox = normalizeCallsignToken(foxHandoff.group(3));
            String report = foxHandoff.group(4).toUpperCase(Locale.US);
            if (isCallsign(current) && isCallsign(next) && isCallsign(fox)) {
                // A Fox handoff closes one station with RR73 and sends a report
                // to the next; emit a directed spot for each of them.
                spots.add(directedSpot(mode, timestamp, snr, dt, frequency,
                        current + " " + fox + " RR73", txSlotParity,
                        fox, current, null, null, method, confidence));
                spots.add(directedSpot(mode, timestamp, snr, dt, frequency,
                        next + " " + fox + " " + report, txSlotParity,
                        fox, next, null, report, method, confidence));
                return spots;
            }
        }
        Analysis analysis = analyzeMessage(message);
        // The frequency is rounded to whole hertz.
        spots.add(new DecodedSpot(mode, timestamp, snr, dt, (int) Math.round(frequency),
                message, analysis.kind, txSlotParity, analysis.callsign,
                analysis.addressedCallsign, analysis.gridSquare, analysis.report,
                method, confidence));
        return spots;
    }

    private static DecodedSpot directedSpot(DigitalMode mode, long timestampMillis, double snrDb,
                                            double dtSeconds, double frequencyHz, String message,
                                            SlotParity txSlotParity, String callsign,
                                            String addressedCallsign, String gridSquare,
                                            String report, DecodeMethod method,
                                            double confidence) {
        return new DecodedSpot(mode, timestampMillis, snrDb, dtSeconds,
                (int) Math.round(frequencyHz), message, SpotKind.DIRECTED,
                txSlotParity, callsign, addressedCallsign, gridSquare, report,
                method, confidence);
    }

    private static final class Analysis {
        final SpotKind kind;
        final String callsign;
        final String addressedCallsign;
        final String gridSquare;
        final String report;

        Analysis(SpotKind kind, String callsign, String addressedCallsign,
                 String gridSquare, String report) {
            this.kind = kind;
            this.callsign = callsign;
            this.addressedCallsign = addressedCallsign;
            this.gridSquare = gridSquare;
            this.report = report;
        }
    }

    /**
     * Only the first grid and the first report are kept. RR73 is excluded because it matches the
     * grid pattern, and angle brackets are stripped from tokens before callsign testing.
     */
    private static Analysis analyzeMessage(String message) {
        String[] tokens = message.trim().split("\\s+");
        List<String> normalized = new ArrayList<>();
        List<String> callTokens = new ArrayList<>();
        String grid = null;
        String report = null;
        for (String token : tokens) {
            String value = token.toUpperCase(Locale.US);
            normalized.add(value);
            if (grid == null && !"RR73".equals(value) && isGridSquare(value)) grid = value;
            if (report == null && isSignalReport(value)) report = value;
            String callToken = normalizeCallsignToken(value);
            if (isCallsign(callToken)) callTokens.add(callToken);
        }
        // A leading CQ takes precedence over the callsign count, and the first callsign is taken
        // as the caller.
        if (!normalized.isEmpty() && "CQ".equals(normalized.get(0))) {
            return new Analysis(SpotKind.CQ, firstOrNull(callTokens), null, grid, report);
        }
        if (callTokens.size() >= 2) {
            // Directed messages read "<addressed> <sender> ...": the second
            // callsign is the sender, the first is the station addressed.
            String dxCall = callTokens.get(1);
            return new Analysis(SpotKind.DIRECTED, dxCall, callTokens.get(0), grid, report);
        }
        // With a single callsign the kind stays OTHER, but the callsign is still kept.
        return callTokens.size() == 1
                ? new Analysis(SpotKind.OTHER, callTokens.get(0), null, grid, report)
                : new Analysis(SpotKind.OTHER, null, null, grid, report);
    }

    private static boolean isGridSquare(String token) {
        return GRID_PATTERN.matcher(token).matches();
    }

    private static boolean isSignalReport(String token) {
        return REPORT_PATTERN.matcher(token).matches();
    }

    /**
     * The grid and report checks matter: "AB12CD" is a valid grid, yet it also fits
     * CALLSIGN_PATTERN.
     */
    private static boolean isCallsign(String token) {
        if ("CQ".equals(token) || "DE".equals(token) || "RR73".equals(token)
                || "RRR".equals(token) || "73".equals(token)) {
            return false;
        }
        return !isGridSquare(token)
                && !isSignalReport(token)
                && CALLSIGN_PATTERN.matcher(token).matches();
    }

    /**
     * Strips one pair of angle brackets around a token such as "<X1Y>"; "<>" is left unchanged
     * because it has only two characters, and null becomes "".
     */
    private static String normalizeCallsignToken(String token) {
        String value = token == null ? "" : token.trim().toUpperCase(Locale.US);
        if (value.length() > 2 && value.startsWith("<") && value.endsWith(">")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static String firstOrNull(List<String> values) {
        return values.isEmpty() ? null : values.get(0);
    }
}
