package unnamed;

/**
 * Reads the entries of a Kenwood-style CAT reply such as "FA00014074000;MD2;TQ0;". Each entry is
 * a two-letter key and its value up to the ';'. When a key appears more than once, the last
 * entry counts, as it is the newest answer.
 */
public final class SnapshotParser {
    // Length of an IF reply body after "IF": P1 to P15 of the TS-480 layout.
    public static final int IF_BODY_LENGTH = 35;

    private SnapshotParser() {
    }

    /** The value of the last entry with this key, or null when there is none. */
    public static String stringField(String response, String key) {
        if (response == null || key == null || key.isEmpty()) {
            return null;
        }
        String found = null;
        for (String entry : response.split(";")) {
            String trimmed = entry.trim();
            if (trimmed.startsWith(key)) {
                found = trimmed.substring(key.length());
            }
        }
        return found;
    }

    public static String parseString(String response, String key) {
        return stringField(response, key);
    }

    /** The entry's value as a whole number (a leading sign allowed), or null. */
    public static Integer intField(String response, String key) {
        String value = stringField(response, key);
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.startsWith("+")) {
            trimmed = trimmed.substring(1);
        }
        try {
            return Integer.valueOf(trimmed);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer parseInt(String response, String key) {
        return intField(response, key);
    }

    /** A level reply such as "RG050": its number, or null. */
    public static Integer parseLevel(String response, String command) {
        return intField(response, command);
    }

    /** "1" is true and "0" false; anything else, or no entry, is null. */
    public static Boolean flagField(String response, String key) {
        String value = stringField(response, key);
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.equals("1")) {
            return Boolean.TRUE;
        }
        if (trimmed.equals("0")) {
            return Boolean.FALSE;
        }
        return null;
    }

    public static Boolean parseBoolean(String response, String key) {
        return flagField(response, key);
    }

    /** A frequency entry such as "FA00014074000": the frequency in Hz, or null. */
    public static Long parseFrequency(String response, String key) {
        String value = stringField(response, key);
        if (value == null) {
            return null;
        }
        try {
            long hz = Long.parseLong(value.trim());
            return hz > 0L ? Long.valueOf(hz) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Splits the IF reply into its fields. Without an IF entry of full length only the frequency
     * (from FA) and the mode (from MD) can be known.
     */
    public static SnapshotFields parseFields(String response) {
        SnapshotFields fields = new SnapshotFields();
        String body = stringField(response, "IF");
        if (body != null && body.length() >= IF_BODY_LENGTH) {
            fields.frequency = digits(body.substring(0, 11));
            fields.ritOffset = signedOffset(body.substring(16, 21));
            fields.ritOn = flag(body.charAt(21));
            fields.xitOn = flag(body.charAt(22));
            fields.transmitting = flag(body.charAt(26));
            char mode = body.charAt(27);
            fields.mode = Character.isDigit(mode) ? String.valueOf(mode) : null;
            char vfo = body.charAt(28);
            fields.vfo = Character.isDigit(vfo) ? String.valueOf(vfo) : null;
            fields.split = flag(body.charAt(30));
        } else {
            fields.frequency = parseFrequency(response, "FA");
            String mode = stringField(response, "MD");
            fields.mode = mode == null || mode.trim().isEmpty() ? null : mode.trim();
            fields.transmitting = flagField(response, "TQ");
        }
        fields.frequencyHz = fields.frequency;
        fields.rit = fields.ritOn;
        fields.xit = fields.xitOn;
        fields.sideband = fields.mode == null ? null : intField("MD" + fields.mode + ";", "MD");
        fields.swrFlag = stringField(response, "SW");
        return fields;
    }

    private static Long digits(String text) {
        try {
            long value = Long.parseLong(text.trim());
            return value > 0L ? Long.valueOf(value) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer signedOffset(String text) {
        String trimmed = text.trim();
        if (trimmed.startsWith("+")) {
            trimmed = trimmed.substring(1);
        }
        try {
            return Integer.valueOf(trimmed);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Boolean flag(char c) {
        return c == '1' ? Boolean.TRUE : (c == '0' ? Boolean.FALSE : null);
    }
}
