package unnamed;

import java.util.Locale;

/** Keys that identify one decode across snapshots: its mode, slot time and message text. */
public final class DecodeKeys {
    private DecodeKeys() {
    }

    public static String keyOf(Candidate candidate) {
        if (candidate == null) return "";
        String mode = candidate.qso == null ? "" : candidate.qso.name();
        String text = candidate.text == null ? "" : candidate.text.trim().toUpperCase(Locale.US);
        return mode + "|" + candidate.timestamp + "|" + text;
    }
}
