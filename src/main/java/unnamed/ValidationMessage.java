package unnamed;

/** Validation feedback: a line number of at least 1 and a trimmed message of at most 320 chars. */
public final class ValidationMessage {
    public final int lineNumber;
    public final String message;

    public ValidationMessage(int lineNumber, String message) {
        // A null or blank message becomes "Record is invalid.".
        String text = message == null ? "" : message.trim();
        if (text.isEmpty()) text = "Record is invalid.";
        // Trimmed text is cut to its first 320 characters. For example, 400 characters become 320.
        if (text.length() > 320) text = text.substring(0, 320);
        // Zero or negative line numbers become 1.
        this.lineNumber = Math.max(1, lineNumber);
        this.message = text;
    }
}
