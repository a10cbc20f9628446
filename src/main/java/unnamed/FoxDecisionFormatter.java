/*
 * Turns a pipe-separated FOX_DECISION record into a readable sentence, or into the fixed text "Fox
 * decision detail unavailable" when any part fails to parse or validate. describeDecision checks
 * the record's shape and pulls out twelve KEY=value fields in a fixed order. It parses each field
 * into its type, then builds the sentence using describeReason for the reason and valueOrNa for
 * optional values. NA in an optional field becomes null, NaN or -1.
 */
package unnamed;

import java.time.Instant;

public abstract class FoxDecisionFormatter extends RadioUtil {
    public static String describeDecision(String detail) {
        // Null input and input over 512 characters are rejected before any splitting.
        if (detail == null || detail.length() > 512) {
            return "Fox decision detail unavailable";
        }
        // Limit -1 keeps trailing empty fields, so they still count toward the length check.
        String[] parts = detail.split("\\|", -1);
        String[] keys = new String[]{
                "GEN", "AT", "MODE", "TX", "REASON", "NEXT", "NEXTMODE",
                "NEXTSLOT", "SNR", "REPORT", "HEARD", "TYPE"
        };
        // Expects the header plus exactly one part per key, which is 13 parts for 12 keys.
        if (parts.length != keys.length + 1 || !parts[0].equals("FOX_DECISION")) {
            return "Fox decision detail unavailable";
        }
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String prefix = keys[i] + "=";
            // Fields are matched by position, not looked up by key. For example, parts[3] must
            // start with "MODE=".
            if (!parts[i + 1].startsWith(prefix)) {
                return "Fox decision detail unavailable";
            }
            values[i] = parts[i + 1].substring(prefix.length());
        }
        // parseLong, parseDouble and Enum.valueOf report bad text with IllegalArgumentException or
        // its subclass NumberFormatException, and the catch below turns these into the fallback
        // text.
        try {
            long generationId = Long.parseLong(values[0]);
            long observedAtMs = Long.parseLong(values[1]);
            FtMode txMode = FtMode.valueOf(values[2]);
            OperatorId txSlot = "NA".equals(values[3]) ? null
                    : OperatorId.valueOf(values[3]);
            CandidateReason reason = CandidateReason.valueOf(values[4]);
            String nextBase = values[5];
            // NEXT passes if it is NA or a 3 to 20 character run of A-Z, 0-9 and "/" containing a
            // digit, such as K1ABC or VE3/W1AW. Any other value is compared with "NA" and fails.
            // The generation id and observation time must both be positive.
            if (!nextBase.equals(nextBase != null
                    && nextBase.matches("(?=[A-Z0-9/]{3,20}$)(?=.*[0-9])[A-Z0-9/]+") ? nextBase : "NA")
                    || generationId <= 0L || observedAtMs <= 0L) {
                return "Fox decision detail unavailable";
            }
            FtMode nextMode = "NA".equals(values[6]) ? null
                    : FtMode.valueOf(values[6]);
            OperatorId nextSlot = "NA".equals(values[7]) ? null
                    : OperatorId.valueOf(values[7]);
            double candidateSnrDb = "NA".equals(values[8]) ? Double.NaN
                    : Double.parseDouble(values[8]);
            // parseDouble accepts "NaN" and "Infinity", so an explicit non-finite SNR is rejected
            // here. REPORT must be NA or a sign followed by two digits, such as -07 or +12.
            if (("NA".equals(values[8]) || Double.isFinite(candidateSnrDb))
                    && values[9].matches("(?:NA|[+-][0-9]{2})")) {
                // NA becomes -1. An explicit -1 is accepted and prints as unavailable, and any
                // value below -1 is rejected.
                long heardAtMs = "NA".equals(values[10]) ? -1L
                        : Long.parseLong(values[10]);
                if (heardAtMs < -1L) return "Fox decision detail unavailable";
                MessageType nextType = "NA".equals(values[11]) ? null
                        : MessageType.valueOf(values[11]);
                // NEXT and REPORT print as given, so they may show NA. Absent enums print NA
                // through valueOrNa, and times print as ISO-8601 UTC instants from
                // Instant.toString.
                return "Fox " + describeReason(reason) + "; " + txMode
                        + " transmit slot " + valueOrNa(txSlot) + "; next "
                        + values[5] + " (mode " + valueOrNa(nextMode)
                        + ", slot " + valueOrNa(nextSlot)
                        + ", measured SNR "
                        + (Double.isFinite(candidateSnrDb)
                        ? Double.toString(candidateSnrDb) : "unavailable")
                        + ", report "
                        + values[9] + ", heard "
                        + (heardAtMs >= 0L ? Instant.ofEpochMilli(heardAtMs).toString()
                        : "unavailable") + ", type "
                        + valueOrNa(nextType) + "). Decision observed at "
                        + Instant.ofEpochMilli(observedAtMs)
                        + ". NA means unavailable/not assessed; eligibility is not"
                        + " transmission or RF proof.";
            }
            return "Fox decision detail unavailable";
        } catch (IllegalArgumentException ignored) {
            return "Fox decision detail unavailable";
        }
    }

    public static String describeReason(CandidateReason reason) {
        // Maps by ordinal, so the case numbers follow the declaration order of CandidateReason,
        // and reordering those constants changes the text. Ordinals 12 and 15 share one text, and
        // an ordinal above 19 throws IncompatibleClassChangeError.
        switch (reason.ordinal()) {
            case 0:
                return "compound frame eligible";
            case 1:
                return "ordinary closeout preserves the waiting caller's turn";
            case 2:
                return "withheld for completed-contact closeout retry";
            case 3:
                return "withheld for pending courtesy closeout";
            case 4:
                return "withheld for operator-selected message";
            case 5:
                return "handoff not authorized";
            case 6:
                return "current station unavailable";
            case 7:
                return "no eligible waiting caller";
            case 8:
                return "mode unsupported";
            case 9:
                return "candidate mode differs";
            case 10:
                return "candidate slot differs or is unavailable";
            case 11:
                return "closeout is not RR73";
            case 12:
            case 15:
                return "callsign cannot use compound frame";
            case 13:
                return "candidate is the same station";
            case 14:
                return "multiple full identities share an on-air base call";
            case 16:
                return "candidate signal report unavailable";
            case 17:
                return "candidate did not send an initial directed call";
            case 18:
                return "candidate report outside compound range";
            case 19:
                return "candidate report not exactly representable";
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    public static String valueOrNa(Object value) {
        // Null prints as "NA", the same marker the record uses for a missing value.
        return value == null ? "NA" : value.toString();
    }
}
