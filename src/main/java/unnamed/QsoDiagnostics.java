/*
 * Builds a sanitized diagnostics view of one saved QSO from its record, transaction id, archive
 * status, captured events and service receipts. The first constructor wraps and sorts the events;
 * the copying constructor adds receipts while sharing everything else. buildLogLines turns events
 * and receipts into timestamped text pairs, decoding structured CONTEXT lines such as RX_METRICS,
 * TX_OUTCOME, TX_TIMING and QSO_DECISION through strict regular expressions. buildReport prints
 * the record fields through the sanitizers, then those lines. A structured line that fails its
 * format check becomes a fixed unavailable phrase rather than its raw text.
 */
package unnamed;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class QsoDiagnostics {
    public final QsoRecord2 record;
    public final String transactionId;
    /**
     * Unmodifiable RequestSnapshot list in key order; serviceReceipts stays empty unless set by
     * the copying constructor.
     */
    public final List events;
    public final String archiveStatus;
    public final List serviceReceipts;

    /**
     * A null transaction id becomes "", and a null event list or null entries are skipped, so
     * events is never null.
     */
    public QsoDiagnostics(QsoRecord2 qsoRecord, String str, List list, String archiveStatus) {
        this.serviceReceipts = Collections.emptyList();
        this.record = qsoRecord;
        this.transactionId = str != null ? str : "";
        this.archiveStatus = archiveStatus;
        ArrayList eventSnapshots = new ArrayList();
        if (list != null) {
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                SpotRecord5 e = (SpotRecord5) iter.next();
                if (e != null) {
                    eventSnapshots.add(new RequestSnapshot(e));
                }
            }
        }
        // List.sort is stable, so events with equal LongKeyFunction(5) keys keep their input
        // order.
        eventSnapshots.sort(Comparator.comparingLong(new LongKeyFunction(5)));
        this.events = Collections.unmodifiableList(eventSnapshots);
    }

    /**
     * Accepts only the exact KIND, GENERATION, AT shape with positive numbers, and uses only KIND:
     * "QSO_DECISION|KIND=STOP_QSO|GENERATION=3|AT=9" yields "Operator stopped this QSO" if
     * EnumCodes accepts that name.
     */
    public static String describeQsoDecision(String line) {
        int kind2;
        if (!line.matches("QSO_DECISION\\|KIND=[A-Z_]{3,32}\\|GENERATION=[1-9][0-9]{0,14}\\|AT=[1-9][0-9]{0,14}")) {
            return "QSO decision detail unavailable";
        }
        String[] parts = line.split("\\|");
        // parts[1] is "KIND=..."; substring(5) drops the five-character key.
        String kind = parts[1].substring(5);
        try {
            // A kind that EnumCodes.evidenceKindFromName rejects reads as unavailable even though
            // it passed the pattern.
            EnumCodes.evidenceKindFromName(kind);
        } catch (IllegalArgumentException e) {
            return "QSO decision detail unavailable";
        }
        // Seven known kinds map to fixed phrases; any other accepted kind falls through to the
        // transmit-blocked wording.
        switch (kind) {
            case "STOP_QSO":
                kind2 = 0;
                break;
            case "HUNTER_ADVANCE":
                kind2 = 1;
                break;
            case "TARGET_SWITCH":
                kind2 = 2;
                break;
            case "DUPLICATE_SUPPRESSED":
                kind2 = 3;
                break;
            case "SKIP_STEP":
                kind2 = 4;
                break;
            case "GLOBAL_STOP":
                kind2 = 5;
                break;
            case "SKIP_STATION":
                kind2 = 6;
                break;
            default:
                kind2 = -1;
                break;
        }
        switch (kind2) {
            case 0:
                return "Operator stopped this QSO";
            case 1:
                return "Hunter advanced from this unfinished attempt";
            case 2:
                return "Operator selected another target";
            case 3:
                return "Activity duplicate suppressed the log";
            case 4:
                return "Operator skipped a QSO step";
            case 5:
                return "Operator pressed global Stop";
            case 6:
                return "Operator skipped this station";
            default:
                // Drops the first five characters of the kind and an underscore right after them,
                // then lower-cases the rest with spaces, so "XXXXX_SLOT_LATE" reads "slot late".
                return "QSO transmit blocked: " + kind.substring(5).replaceFirst("^_", "").replace('_', ' ').toLowerCase(Locale.US);
        }
    }

    /**
     * Null, empty or all-whitespace input gives ""; otherwise the trimmed upper-cased text must be
     * a 4, 6 or 8 character Maidenhead locator, so " fn31pr " gives "FN31PR" and "FN3" gives
     * "[withheld]".
     */
    public static String sanitizeGrid(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        int i = 0;
        // The loop only looks for a non-whitespace code point; Unicode spaces that trim() keeps
        // then fail the pattern and are withheld.
        while (i < str.length()) {
            int cp = str.codePointAt(i);
            if (Character.isWhitespace(cp)) {
                i += Character.charCount(cp);
            } else {
                String normalized = str.trim().toUpperCase(Locale.US);
                return normalized.matches("[A-R]{2}[0-9]{2}(?:[A-X]{2}(?:[0-9]{2})?)?") ? normalized : "[withheld]";
            }
        }
        return "";
    }

    /**
     * Keeps up to 80 characters of A-Z, digits, slash, underscore and hyphen after trimming and
     * upper-casing, and withholds any value containing a secret-like word such as TOKEN;
     * whitespace-only input trims to "" and is returned as "".
     */
    public static String sanitizeCallsign(String candidate) {
        if (candidate == null || candidate.isEmpty()) {
            return "";
        }
        String normalized = candidate.trim().toUpperCase(Locale.US);
        return normalized.length() <= 80 && normalized.matches("[A-Z0-9/_-]*") && !normalized.matches(".*(PASSWORD|PASSCODE|SECRET|TOKEN|APIKEY|PRIVATE).*") ? normalized : "[withheld]";
    }

    /**
     * Allows an optional R and sign with two or three digits, or RR73, RRR, 73: "r-07" gives
     * "R-07", while "-7" is withheld for having one digit.
     */
    public static String sanitizeReport(String candidate) {
        if (candidate == null || candidate.isEmpty()) {
            return "";
        }
        int i = 0;
        while (i < candidate.length()) {
            int cp = candidate.codePointAt(i);
            if (Character.isWhitespace(cp)) {
                i += Character.charCount(cp);
            } else {
                String normalized = candidate.trim().toUpperCase(Locale.US);
                return normalized.matches("(?:R?[+-]?[0-9]{2,3}|RR73|RRR|73)") ? normalized : "[withheld]";
            }
        }
        return "";
    }

    /**
     * Checks two parts separately, the capture list after "|CAPTURE=" and the RX_METRICS prefix
     * before it, and describes the line only when both pass; any failure returns the unavailable
     * phrase the flag picks. A line without a capture part can still pass, with the window text
     * saying capture/decode evidence is unavailable.
     */
    public static String describeRxMetrics(String line, boolean showUnavailableBecauseBrief) {
        String metricPrefix;
        String captureGroup = null;
        String unavailable = showUnavailableBecauseBrief ? "RX metrics unavailable" : "Context detail withheld";
        String metricPrefix2 = line;
        int capturePrefixIndex = line.indexOf("|CAPTURE=");
        if (capturePrefixIndex >= 0) {
            // Nine is the length of "|CAPTURE=".
            captureGroup = line.substring(capturePrefixIndex + 9);
            metricPrefix2 = line.substring(0, capturePrefixIndex);
        }
        if (captureGroup == null) {
            metricPrefix = "capture/decode evidence unavailable";
        } else if (captureGroup.length() > 256 || !captureGroup.matches("[A-Z0-9_,.]+")) {
            metricPrefix = null;
        } else {
            // A limit of -1 keeps trailing empty fields, so a list ending in an extra comma fails
            // the count check instead of having that field dropped.
            String[] values = captureGroup.split(",", -1);
            // Each version fixes its field count: V1 has 13, V2 adds input type and two queue
            // timings for 16, V3 adds the decoder version for 17.
            boolean correctV1 = values.length == 13 && "V1".equals(values[0]);
            boolean correctV2 = values.length == 16 && "V2".equals(values[0]);
            boolean correctV3 = values.length == 17 && "V3".equals(values[0]);
            if (correctV1 || correctV2 || correctV3) {
                try {
                    FtMode mode = FtMode.valueOf(values[1]);
                    long cycle = Long.parseLong(values[2]);
                    SlotKind slot = SlotKind.valueOf(values[3]);
                    // "NA" means no band, shown later as unknown.
                    Band band = "NA".equals(values[4]) ? null : Band.valueOf(values[4]);
                    int frequency = Integer.parseInt(values[5]);
                    long samples = Long.parseLong(values[6]);
                    long copied = Long.parseLong(values[7]);
                    long padding = Long.parseLong(values[8]);
                    long gapMissing = Long.parseLong(values[9]);
                    long parseMillis = AudioInputStats.parseOptionalLong(values[10]);
                    long decodeMs = AudioInputStats.parseOptionalLong(values[11]);
                    long speculativeMs = AudioInputStats.parseOptionalLong(values[12]);
                    // V1 lacks the later fields, so it gets UNKNOWN input type and -1 timings;
                    // only V3 carries a decoder version, with "NA" meaning none.
                    AudioInputType inputType = correctV1 ? AudioInputType.UNKNOWN : AudioInputType.valueOf(values[13]);
                    long decodeQueueMs = correctV1 ? -1L : AudioInputStats.parseOptionalLong(values[14]);
                    long decodeToDomainMs = correctV1 ? -1L : AudioInputStats.parseOptionalLong(values[15]);
                    String decoderVersion = correctV3 && !"NA".equals(values[16]) ? values[16] : null;
                    AudioInputStats audioInputStats = new AudioInputStats(mode, cycle, slot, band, frequency, samples, copied, padding, gapMissing, parseMillis, decodeMs, speculativeMs, inputType, decodeQueueMs, decodeToDomainMs, decoderVersion);
                    // A record that AudioInputStats.isValid rejects is treated like a malformed
                    // one.
                    if (audioInputStats.isValid()) {
                        StringBuilder sb = new StringBuilder("window ").append(mode).append(" ").append(slot);
                        sb.append(" slot=").append(cycle).append(" band=").append(band != null ? band.name() : "unknown");
                        sb.append(" · samples=").append(samples).append(" at ").append(frequency).append(" Hz");
                        sb.append(" · copied=").append(copied);
                        sb.append(" · intentional padding=").append(padding);
                        sb.append(" · gap missing=").append(gapMissing);
                        sb.append(" · window native search ").append(AudioInputStats.formatMillis(parseMillis));
                        sb.append(" · parse ").append(AudioInputStats.formatMillis(decodeMs));
                        sb.append(" · speculative ").append(AudioInputStats.formatMillis(speculativeMs)).append(" (separate, may overlap)");
                        sb.append("; last-observed route ").append(inputType.name()).append(" (not whole-window proof)");
                        sb.append(" · decode queue ").append(AudioInputStats.formatMillis(decodeQueueMs));
                        sb.append(" · decode-to-domain-entry ").append(AudioInputStats.formatMillis(decodeToDomainMs));
                        sb.append("; decision completion/UI latency separate or unavailable");
                        sb.append(" · packaged decoder source version ").append(decoderVersion != null ? decoderVersion : "unavailable");
                        sb.append(" (declared at observation); loaded-native identity unavailable");
                        metricPrefix = sb.toString();
                    } else {
                        metricPrefix = null;
                    }
                } catch (IllegalArgumentException e) {
                    metricPrefix = null;
                }
            } else {
                metricPrefix = null;
            }
        }
        if (metricPrefix == null) {
            return unavailable;
        }
        // The prefix needs SNR with one decimal, DT with a mandatory sign and two decimals, audio
        // offset up to five digits, each possibly NA, and an optional METHOD of up to 16 capitals.
        if (!metricPrefix2.matches("RX_METRICS\\|SNRDB=(?:[+-]?[0-9]{1,3}\\.[0-9]|NA)\\|DTSECONDS=(?:[+-][0-9]{1,2}\\.[0-9]{2}|NA)\\|AUDIOHZ=(?:[0-9]{1,5}|NA)(?:\\|METHOD=[A-Z_]{1,16})?")) {
            return unavailable;
        }
        String[] parts = metricPrefix2.split("\\|");
        // The offsets skip the keys "SNRDB=" (6), "DTSECONDS=" (10) and "AUDIOHZ=" (8).
        String snr = parts[1].substring(6);
        String dt = parts[2].substring(10);
        String frequency2 = parts[3].substring(8);
        String method = null;
        // Without METHOD the split gives four parts and the method reads unavailable.
        if (parts.length == 4) {
            method = "unavailable";
        } else {
            String rawMethod = parts[4].substring(7);
            try {
                FrameKind frameKind = FrameKind.valueOf(rawMethod);
                // Ordinals 9 to 12 of FrameKind get fixed wording here; every other kind shows its
                // own label.
                switch (frameKind.ordinal()) {
                    case 9:
                        method = "AP (unconfirmed)";
                        break;
                    case 10:
                        method = "AP (policy authorized)";
                        break;
                    case 11:
                        method = "operator confirmed";
                        break;
                    case 12:
                        method = "unknown";
                        break;
                    default:
                        method = frameKind.label;
                        break;
                }
            } catch (IllegalArgumentException e2) {
                // An unrecognized method leaves the metrics unavailable.
            }
        }
        // method is still null only when METHOD named no FrameKind; otherwise SNR -12.0, DT +0.15
        // and AUDIOHZ 1500 read "SNR -12.0 dB · DT +0.15 s · audio offset 1500 Hz", then the
        // method and window text.
        if (method != null) {
            return "SNR " + (snr.equals("NA") ? "unavailable" : snr + " dB") + " · DT " + (dt.equals("NA") ? "unavailable" : dt + " s") + " · audio offset " + (!frequency2.equals("NA") ? frequency2 + " Hz" : "unavailable") + " · decode method " + method + " · " + metricPrefix;
        }
        return unavailable;
    }

    /**
     * Requires every field in fixed order, so parts holds LEASE, SOURCE, MODE, SLOT, GENERATION,
     * OUTCOME, PTT, AUDIO, COMPLETED at indexes 1 to 9; SOURCE and GENERATION are checked but not
     * shown. The slot number is printed as an epoch-millisecond instant, and OUTCOME=DEADLINE_MISS
     * reads "deadline miss".
     */
    public static String describeTxOutcome(String line) {
        if (!line.matches("TX_OUTCOME\\|LEASE=[0-9]{1,12}\\|SOURCE=QSO\\|MODE=(?:FT8|FT4)\\|SLOT=[0-9]{1,15}\\|GENERATION=[0-9]{1,15}\\|OUTCOME=(?:USED|OPERATOR_OVERRIDE|CANCELED|SUPERSEDED|SAFETY_OR_CONNECTION_HOLD|DEADLINE_MISS|PREPARATION_FAILURE|UNKNOWN)\\|PTT=(?:TRUE|FALSE)\\|AUDIO=(?:TRUE|FALSE)\\|COMPLETED=(?:TRUE|FALSE)")) {
            return "TX outcome detail unavailable";
        }
        String[] parts = line.split("\\|");
        // The digit limits in the pattern keep Long.parseLong from overflowing.
        return "QSO attempt " + parts[1].substring(6) + " · " + parts[3].substring(5) + " slot " + formatEpochMillis(Long.parseLong(parts[4].substring(5))) + " · " + parts[6].substring(8).replace('_', ' ').toLowerCase(Locale.US) + " · PTT confirmed " + parts[7].substring(4).toLowerCase(Locale.US) + " · audio submitted " + parts[8].substring(6).toLowerCase(Locale.US) + " · workflow completed " + parts[9].substring(10).toLowerCase(Locale.US) + ". Audio submission is not independent RF proof.";
    }

    public static String describeTxTiming(String line) {
        // The pattern allows the five timing keys in any order and repetition, hence the
        // positional check below.
        if (!line.matches("TX_TIMING\\|LEASE=[0-9]{1,12}\\|MODE=(?:FT8|FT4)\\|SLOT=[0-9]{1,15}\\|GENERATION=[0-9]{1,15}(?:\\|(?:CAT_REQUEST|CAT_RETURN|PTT_REQUEST|PTT_RETURN|AUDIO_SUBMITTED)=(?:[1-9][0-9]{0,14}|NA)){5}")) {
            return "TX timing detail unavailable";
        }
        String[] parts = line.split("\\|");
        // Enforces the order CAT_REQUEST, CAT_RETURN, PTT_REQUEST, PTT_RETURN, AUDIO_SUBMITTED at
        // parts 5 to 9; any other arrangement is unavailable.
        if (!parts[5].startsWith("CAT_REQUEST=") || !parts[6].startsWith("CAT_RETURN=") || !parts[7].startsWith("PTT_REQUEST=") || !parts[8].startsWith("PTT_RETURN=") || !parts[9].startsWith("AUDIO_SUBMITTED=")) {
            return "TX timing detail unavailable";
        }
        // Only the lease and the five times are shown; mode, slot and generation are checked but
        // dropped.
        return "QSO attempt " + parts[1].substring(6) + " · CAT configuration requested " + formatTimeField(parts[5]) + ", returned " + formatTimeField(parts[6]) + " · PTT callback requested " + formatTimeField(parts[7]) + ", returned " + formatTimeField(parts[8]) + " · first non-silent audio submitted " + formatTimeField(parts[9]) + ". App observations only; radio-side keying and RF are not measured.";
    }

    /**
     * Takes the text after the first '='; "NA" reads unknown, and digits are printed as an instant
     * through formatEpochMillis.
     */
    public static String formatTimeField(String field) {
        String value = field.substring(field.indexOf('=') + 1);
        return "NA".equals(value) ? "unknown" : formatEpochMillis(Long.parseLong(value));
    }

    /**
     * Negative values clamp to zero, the epoch start; Instant.toString gives ISO-8601 in UTC.
     */
    public static String formatEpochMillis(long millis) {
        return Instant.ofEpochMilli(Math.max(0L, millis)).toString();
    }

    /**
     * Builds a view with no events, an empty transaction id and archive status UNAVAILABLE, so the
     * report marks event history unavailable; a null record is passed to
     * RemoteDataLoader.throwIllegalMessage instead.
     */
    public static QsoDiagnostics snapshot(QsoRecord2 qsoRecord) {
        if (qsoRecord != null) {
            return new QsoDiagnostics(qsoRecord, "", Collections.emptyList(), "UNAVAILABLE");
        }
        RemoteDataLoader.throwIllegalMessage("Saved QSO is required.");
        return null;
    }

    /**
     * Turns each event into {timestamp, text}. With labelRawEntries the text is "CHANNEL |
     * detail", where every detail is a fixed phrase, a decoded structured line or a strictly
     * checked message, for the report. Without it the text is "Label: text" for display, decoding
     * the same structured CONTEXT lines but showing other text as stored. Receipts are added
     * afterwards, and everything is sorted together.
     */
    public final ArrayList buildLogLines(boolean labelRawEntries) {
        ArrayList displayLines = new ArrayList();
        Iterator iter = this.events.iterator();
        while (iter.hasNext()) {
            RequestSnapshot e = (RequestSnapshot) iter.next();
            String timestamp = Long.toString(e.timestamp);
            String text = e.text;
            LogChannel channel = e.channel;
            String line;
            if (labelRawEntries) {
                StringBuilder sb = new StringBuilder().append(channel.name()).append(" | ");
                String detail;
                // A LOG entry never shows its text, only a fixed phrase.
                if (channel == LogChannel.LOG) {
                    detail = "Local QSO saved";
                } else if (channel == LogChannel.CONTEXT) {
                    if (text.startsWith("FOX_DECISION|")) {
                        detail = FoxDecisionFormatter.describeDecision(text);
                    } else if (text.startsWith("RX_METRICS|")) {
                        // false selects the "Context detail withheld" phrase when the metrics are
                        // malformed.
                        detail = describeRxMetrics(text, false);
                    } else if (text.startsWith("RX_DECISION_TIMING|")) {
                        detail = ReceiveDecisionTiming.summarizeLine(text);
                    } else if (text.startsWith("TX_OUTCOME|")) {
                        detail = describeTxOutcome(text);
                    } else if (text.startsWith("TX_TIMING|")) {
                        detail = describeTxTiming(text);
                    } else if (text.startsWith("QSO_DECISION|")) {
                        detail = describeQsoDecision(text);
                    } else if (text.startsWith("SELECTION|")) {
                        detail = SelectionDescriber.describeSelection(text);
                    } else if (text.startsWith("EXCHANGE STARTED")) {
                        detail = "Exchange started";
                    } else if (text.startsWith("EXCHANGE RESUMED")) {
                        detail = "Exchange resumed";
                    } else if (text.startsWith("INACTIVE QSO ADVANCED")) {
                        detail = "Inactive exchange advanced";
                    } else if (text.startsWith("SUSPENDED")) {
                        detail = "Exchange suspended";
                    } else {
                        // Context text with no known prefix is withheld in the report.
                        detail = "Context detail withheld";
                    }
                } else {
                    // Received and transmitted text shows only if it has at most 80 allowed
                    // characters, contains no secret-like word, and is shaped either as two 3-20
                    // character tokens plus a signed report, RR73, RRR, 73 or a grid, or as CQ, an
                    // optional DX, POTA, SOTA or WWFF, one token and a grid. "ABC DEF -10" shows,
                    // while "ABC DEF 10" is withheld for the missing sign.
                    String compact = text.trim().toUpperCase(Locale.US);
                    detail = (compact.length() > 80 || !compact.matches("[A-Z0-9/<>+? .-]+") || compact.matches(".*(PASSWORD|PASSCODE|SECRET|TOKEN|APIKEY|PRIVATE).*") || (!compact.matches("[A-Z0-9/<>]{3,20} [A-Z0-9/<>]{3,20} (R?[+-][0-9]{2}|RR73|RRR|73|[A-R]{2}[0-9]{2})") && !compact.matches("CQ( (DX|POTA|SOTA|WWFF))? [A-Z0-9/<>]{3,20} [A-R]{2}[0-9]{2}"))) ? "Message text withheld" : compact;
                }
                line = sb.append(detail).toString();
            } else {
                String label;
                // Structured CONTEXT lines get their own label by prefix; anything else is
                // labelled by channel.
                if (channel == LogChannel.CONTEXT && text.startsWith("FOX_DECISION|")) {
                    label = "Fox handoff decision";
                } else if (channel == LogChannel.CONTEXT && text.startsWith("RX_METRICS|")) {
                    label = "RX decode metrics";
                } else if (channel == LogChannel.CONTEXT && text.startsWith("RX_DECISION_TIMING|")) {
                    label = "Window decision timing";
                } else if (channel == LogChannel.CONTEXT && text.startsWith("TX_OUTCOME|")) {
                    label = "TX attempt outcome";
                } else if (channel == LogChannel.CONTEXT && text.startsWith("TX_TIMING|")) {
                    label = "TX attempt timing";
                } else if (channel == LogChannel.CONTEXT && text.startsWith("QSO_DECISION|")) {
                    label = "QSO decision";
                } else if (channel == LogChannel.CONTEXT && text.startsWith("SELECTION|")) {
                    label = "Target selection";
                } else {
                    // Channels in declaration order: received, transmitted, context, local log.
                    switch (channel.ordinal()) {
                        case 0:
                            label = "Received";
                            break;
                        case 1:
                            label = "TX message recorded";
                            break;
                        case 2:
                            label = "Exchange context";
                            break;
                        case 3:
                            label = "Local log";
                            break;
                        default:
                            throw new IncompatibleClassChangeError();
                    }
                }
                // Display mode decodes recognised CONTEXT lines; all other texts pass through
                // unchanged.
                if (channel == LogChannel.CONTEXT) {
                    if (text.startsWith("FOX_DECISION|")) {
                        text = FoxDecisionFormatter.describeDecision(text);
                    } else if (text.startsWith("RX_METRICS|")) {
                        // true selects "RX metrics unavailable" for a malformed metrics line.
                        text = describeRxMetrics(text, true);
                    } else if (text.startsWith("RX_DECISION_TIMING|")) {
                        text = ReceiveDecisionTiming.summarizeLine(text);
                    } else if (text.startsWith("TX_OUTCOME|")) {
                        text = describeTxOutcome(text);
                    } else if (text.startsWith("TX_TIMING|")) {
                        text = describeTxTiming(text);
                    } else if (text.startsWith("QSO_DECISION|")) {
                        text = describeQsoDecision(text);
                    } else if (text.startsWith("SELECTION|")) {
                        text = SelectionDescriber.describeSelection(text);
                    }
                }
                line = new StringBuilder().append(label).append(": ").append(text).toString();
            }
            // The timestamp is kept as a decimal string and parsed back by buildReport.
            displayLines.add(new String[]{timestamp, line});
        }
        Iterator iter2 = this.serviceReceipts.iterator();
        while (iter2.hasNext()) {
            String[] line2 = new String[2];
            ServiceReceipt r = (ServiceReceipt) iter2.next();
            line2[0] = Long.toString(r.timestamp);
            // Receipts are appended after all events and only merged in by the sort below.
            line2[1] = "Service receipt: " + ActivationUtils.describeSubmissionStatus(r);
            displayLines.add(line2);
        }
        // Sorts events and receipts together by the key LongKeyFunction(6) takes from each pair;
        // equal keys keep their order.
        displayLines.sort(Comparator.comparingLong(new LongKeyFunction(6)));
        return displayLines;
    }

    /**
     * Every free-text record field goes through the matching sanitizer; ids use the callsign
     * rules, so an id with characters outside them prints as "[withheld]". Frequency and activity
     * are printed as they are.
     */
    public final String buildReport() {
        StringBuilder sb = new StringBuilder("BelleTo QSO diagnostics · sanitized\n").append("Archive status: ").append(this.archiveStatus).append("\nRecord ID: ").append(sanitizeCallsign(this.record.id)).append("\nTransaction ID: ").append(sanitizeCallsign(this.transactionId)).append("\nCallsign: ").append(sanitizeCallsign(this.record.callsign)).append("\nStation: ").append(sanitizeCallsign(this.record.station)).append("\nMode: ").append(sanitizeCallsign(this.record.mode())).append("\nFrequency Hz: ").append(this.record.frequencyHz).append("\nTheir grid: ").append(sanitizeGrid(this.record.theirGrid)).append("\nMy grid: ").append(sanitizeGrid(this.record.myGrid)).append("\nSent report: ").append(sanitizeReport(this.record.sentReport)).append("\nReceived report: ").append(sanitizeReport(this.record.receivedReport)).append("\nActivity: ").append(this.record.activity.name()).append("\nMy activity reference: ").append(sanitizeCallsign(this.record.myActivityReference)).append("\nQSO start UTC: ").append(formatEpochMillis(this.record.startMillis)).append("\nQSO end UTC: ").append(formatEpochMillis(this.record.endMillis)).append("\nLocal record: saved\nEvent history: ");
        // Event history reads "unavailable (STATUS)" unless the archive is READY. A READY archive
        // with no transaction id reads "unavailable", and otherwise the retention note is shown.
        sb.append(!"READY".equals(this.archiveStatus) ? TextUtil.concat("unavailable (", this.archiveStatus, ")")
                : this.transactionId.isEmpty() ? "unavailable" : "retained, up to 192 events; earlier events may be absent");
        sb.append('\n');
        // The labelled form is used so the report carries only sanitized or decoded details.
        ArrayList displayLines = buildLogLines(true);
        Iterator iter = displayLines.iterator();
        while (iter.hasNext()) {
            String[] line = (String[]) iter.next();
            // Each stored timestamp string is reprinted as an ISO-8601 instant.
            sb.append(formatEpochMillis(Long.parseLong(line[0]))).append(" | ").append(line[1]).append('\n');
        }
        sb.append("Unknown unless recorded above: capture/decode, last-observed route, queue/domain/UI response-request and callback observations. Unknown: continuous audio route, asynchronous TX preparation/admission latency, TX offset, radio-side CAT/PTT and first-signal timing, RF confirmation, and decisions without exact transaction evidence.\nCapture queue or storage failures can leave events absent.\n");
        return sb.toString();
    }

    /**
     * Shares the record, transaction id and events with the given view. The receipt list is copied
     * into a new unmodifiable list, so later changes to list do not show, and a null list throws
     * NullPointerException.
     */
    public QsoDiagnostics(QsoDiagnostics qsoDiagnostics, List list) {
        this.record = qsoDiagnostics.record;
        this.transactionId = qsoDiagnostics.transactionId;
        this.events = qsoDiagnostics.events;
        this.archiveStatus = qsoDiagnostics.archiveStatus;
        this.serviceReceipts = Collections.unmodifiableList(new ArrayList(list));
    }
}
