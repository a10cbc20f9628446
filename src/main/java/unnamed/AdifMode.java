package unnamed;

import java.util.Locale;

/**
 * A pair of texts whose meaning depends on kind. Kind 1 is an ADIF MODE/SUBMODE pair, trimmed and
 * upper-cased. Kind 6 is a radio's verification: message (also read as reason) and warnings. The
 * no-argument form is a mutable slot whose submode holds a reserved session id.
 */
public final class AdifMode {
    public final int kind;
    public String mode;
    public String submode;
    public final String message;
    public final String reason;
    public final String warnings;

    public AdifMode() {
        this.kind = 1;
        this.mode = "";
        this.submode = "";
        this.message = "";
        this.reason = "";
        this.warnings = "";
    }

    public AdifMode(int kind, String first, String second) {
        this.kind = kind;
        if (kind == 6) {
            this.mode = "";
            this.submode = "";
            this.message = first == null ? "" : first;
            this.reason = this.message;
            this.warnings = second == null ? "" : second;
        } else {
            this.mode = first == null ? "" : first.trim().toUpperCase(Locale.US);
            this.submode = second == null ? "" : second.trim().toUpperCase(Locale.US);
            this.message = "";
            this.reason = "";
            this.warnings = "";
        }
    }

    public static AdifMode forMode(RadioMode mode) {
        return new AdifMode(1, mode.wsjtxMode, mode.submode);
    }

    public static AdifMode fromOperatingMode(RadioMode mode) {
        return forMode(mode);
    }

    public static AdifMode fromRadioMode(RadioMode mode) {
        return forMode(mode);
    }

    /** Mode and submode as one comparable key, e.g. "MFSK/FT4", or "FT8/" without a submode. */
    public String key() {
        return mode + "/" + submode;
    }

    /** The submode where there is one (FT4 rather than MFSK), else the mode. */
    public String label() {
        return submode.isEmpty() ? mode : submode;
    }

    public String toLogString() {
        return submode.isEmpty() ? mode : mode + "/" + submode;
    }

    /** Releases the reserved session id, but only if the slot still holds that one. */
    public synchronized void clearSubmode(String sessionId) {
        String normalized = sessionId == null ? "" : sessionId.trim().toLowerCase(Locale.US);
        if (submode.equals(normalized)) {
            submode = "";
        }
    }

    @Override
    public String toString() {
        return kind == 6 ? message : toLogString();
    }
}
