package unnamed;

import java.util.Locale;

/**
 * Radio modes with their ADIF mode and submode values.
 */
public enum RadioMode {
    SSB("SSB", 2, "SSB", ""),
    FM("FM", 2, "FM", ""),
    AM("AM", 2, "AM", ""),
    FT8("FT8", 1, "FT8", ""),
    FT4("FT4", 1, "MFSK", "FT4"),
    FT2("FT2", 1, "MFSK", "FT2"),
    OTHER("Other", 1, "", "");

    /** Compact user-facing radio-mode label. */
    public final String label;
    /**
     * Group 2 marks the voice modes checked by isVoice; every other mode is 1.
     */
    public final int group;

    /** ADIF mode value. */
    public final String wsjtxMode;

    /** ADIF submode; FT4 and FT2 are carried as submodes of MFSK. */
    public final String submode;

    RadioMode(String label, int group, String wsjtxMode, String submode) {
        this.label = label;
        this.group = group;
        this.wsjtxMode = wsjtxMode;
        this.submode = submode;
    }

    /** Resolves a mode from a mode and submode pair, or returns null. */
    public static RadioMode resolve(String mode, String submode) {
        String normalizedMode = mode == null ? "" : mode.trim().toUpperCase(Locale.US);
        String normalizedSubmode = submode == null ? "" : submode.trim().toUpperCase(Locale.US);
        // FT8 matches on the mode alone, and the submode is ignored.
        if ("FT8".equals(normalizedMode)) {
            return FT8;
        }
        // Accepts both a bare "FT4" and the ADIF pair MFSK/FT4, after trimming and upper-casing.
        if ("FT4".equals(normalizedMode) || ("MFSK".equals(normalizedMode) && "FT4".equals(normalizedSubmode))) {
            return FT4;
        }
        if ("FT2".equals(normalizedMode) || ("MFSK".equals(normalizedMode) && "FT2".equals(normalizedSubmode))) {
            return FT2;
        }
        if ("SSB".equals(normalizedMode)) {
            return SSB;
        }
        if ("FM".equals(normalizedMode)) {
            return FM;
        }
        if ("AM".equals(normalizedMode)) {
            return AM;
        }
        // resolve never returns OTHER; unrecognised pairs give null.
        return null;
    }

    /** Parses a constant name, returning null for blank or unknown values. */
    public static RadioMode parseOrNull(String mode) {
        String normalized = mode == null ? "" : mode.trim().toUpperCase(Locale.US);
        if (normalized.isEmpty()) {
            return null;
        }
        try {
            // Matches constant names rather than labels, so "other" resolves to OTHER after
            // upper-casing.
            return valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Returns all modes except OTHER. */
    public static RadioMode[] supported() {
        return new RadioMode[]{SSB, FM, AM, FT8, FT4, FT2};
    }

    /** Returns the rig mode for FT8, FT4 and FT2, or null for the others. */
    public FtMode toRigMode() {
        if (this == FT8) {
            return FtMode.FT8;
        }
        if (this == FT4) {
            return FtMode.FT4;
        }
        if (this == FT2) {
            return FtMode.FT2;
        }
        return null;
    }

    public boolean isVoice() {
        return group == 2;
    }

    public boolean isValidReport(String report) {
        String value = report == null ? "" : report.trim();
        // A blank report counts as valid for every mode.
        if (value.isEmpty()) {
            return true;
        }
        if (this == OTHER) {
            // For OTHER, a report is valid only if it has at most 32 characters and every
            // character passes CharFilter(1).
            return value.length() <= 32 && value.chars().allMatch(new CharFilter(1));
        }
        // Voice reports are two digits, the first 1 to 5 and the second 1 to 9, as in "59". Other
        // modes need a sign and two digits, as in "-07"; "+5" is rejected.
        return isVoice() ? value.matches("[1-5][1-9]") : value.matches("[+-][0-9]{2}");
    }

}
