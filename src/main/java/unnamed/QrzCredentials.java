/*
 * Holds a mode and submode pair that the constructor normalises according to a flag. syncAliases
 * then copies mode into key, apiKey, username and callsign, and submode into bookName, owner and
 * password, with null shown as "". toLogString, matchesSubmode and describeTransition only read
 * the pair. clearSubmode blanks the submode and re-syncs the aliases. A direct write to mode or
 * submode leaves the aliases stale until syncAliases runs, and only the flag constructor and
 * clearSubmode call it.
 */
package unnamed;

import java.util.Locale;

public final class QrzCredentials {
    public String mode;
    public String submode;

    // Stored credentials use the pair as (key or login, book or secret); these name the two
    // values for those callers and follow mode and submode.
    public String key;
    public String apiKey;
    public String username;
    public String callsign;
    public String bookName;
    public String owner;
    public String password;

    public QrzCredentials(int flag, String value1, String value2) {
        switch (flag) {
            case (1):
                // Flag 1 trims and upper-cases both values with Locale.US and turns null into "",
                // so " ft8 " becomes "FT8".
                String mode = value1 == null ? "" : value1.trim().toUpperCase(Locale.US);
                String submode = value2 == null ? "" : value2.trim().toUpperCase(Locale.US);
                this.mode = mode;
                this.submode = submode;
                // Mode must be 1 to 32 characters that start with a letter or digit. Submode may
                // be empty; when it is not, it must match the same pattern.
                if (!mode.matches("[A-Z0-9][A-Z0-9_+.-]{0,31}") || !submode.isEmpty()
                        && !submode.matches("[A-Z0-9][A-Z0-9_+.-]{0,31}")) {
                    RemoteDataLoader.throwIllegalMessage("ADIF MODE or SUBMODE is invalid.");
                }
                break;
            case (3):
                // Flag 3 limits mode through limitShortText and cuts submode to its first 512
                // characters.
                String safeMode = SettingsStore.limitShortText(value1);
                this.mode = safeMode;
                String safeSubmode = value2;
                if (value2.length() > 512) {
                    safeSubmode = value2.substring(0, 512);
                }
                this.submode = safeSubmode;
                break;
            case (4):
                this.mode = value1;
                this.submode = value2;
                break;
            case (5):
                // Flag 5 only trims, with null becoming "".
                this.mode = value1 == null ? "" : value1.trim();
                this.submode = value2 == null ? "" : value2.trim();
                break;
            case (6):
                this.mode = value1;
                // Flag 6 keeps mode as given and turns a null submode into "none".
                this.submode = value2 == null ? "none" : value2;
                break;
            default:
                // Any other flag keeps mode as given, which may be null, and turns a null submode
                // into "".
                this.mode = value1;
                this.submode = value2 == null ? "" : value2;
                break;
        }
        syncAliases();
    }

    public static QrzCredentials fromOperatingMode(RadioMode qsoMode) {
        if (qsoMode == null || qsoMode == RadioMode.OTHER) {
            RemoteDataLoader.throwIllegalMessage("A concrete operating mode is required.");
            return null;
        }
        // Building through flag 1 applies the upper-casing and the pattern check to the mode's own
        // strings.
        return new QrzCredentials(1, qsoMode.wsjtxMode, qsoMode.submode);
    }

    public synchronized void clearSubmode(String submode) {
        // Compares with the trimmed, lower-cased argument, ignoring case. A null argument only
        // matches an empty submode.
        String expected = submode == null ? "" : submode.trim().toLowerCase(Locale.US);
        if (this.submode.equalsIgnoreCase(expected)) {
            this.submode = "";
            syncAliases();
        }
    }

    public String toLogString() {
        String sub = this.submode;
        // A pair that does not resolve is treated as OTHER and printed raw, as "XYZ/ABC". A
        // resolved FT4 whose submode is "FT4" prints only the mode name.
        RadioMode mode = RadioMode.resolve(this.mode, sub);
        RadioMode effective = mode != null ? mode : RadioMode.OTHER;
        if (effective == RadioMode.OTHER) {
            return this.mode + "/" + sub;
        }
        if (sub.isEmpty() || effective == RadioMode.FT4 && "FT4".equals(sub)) {
            return effective.name();
        }
        return effective.name() + "/" + sub;
    }

    public boolean matchesSubmode(String value) {
        // An empty mode or an empty submode gives false even when value equals the submode.
        return !this.mode.isEmpty() && !this.submode.isEmpty() && this.submode.equals(value);
    }

    public String describeTransition() {
        if (this.submode.isEmpty()) {
            return this.mode;
        }
        // A mode "FT8" with submode "FT4" gives "FT8 · moved from FT4".
        return CodeUtils.concat(this.mode, " \u00b7 moved from ", this.submode);
    }

    /**
     * The no-argument constructor leaves every field null, and the aliases are not synced.
     */
    public QrzCredentials() {}

    private void syncAliases() {
        String first = this.mode == null ? "" : this.mode;
        String second = this.submode == null ? "" : this.submode;
        this.key = first;
        this.apiKey = first;
        this.username = first;
        this.callsign = first;
        this.bookName = second;
        this.owner = second;
        this.password = second;
    }
}
