/*
 * Keeps a rolling text log capped at maxChars, dropping the oldest whole lines first; appends and
 * snapshots are synchronized.
 */
package app.belleto.app;

final class BoundedTextBuffer {
    private final int maxChars;
    private final StringBuilder text = new StringBuilder();

    BoundedTextBuffer(int maxChars) {
        if (maxChars <= 0) throw new IllegalArgumentException("maxChars must be positive");
        this.maxChars = maxChars;
    }

    synchronized void appendLine(String line) {
        text.append(line == null ? "" : line).append('\n');
        while (text.length() > maxChars) {
            // Remove whole lines when practical so the buffer does not begin mid-line.
            int firstBreak = text.indexOf("\n");
            // When the only newline is the last character, the tail is kept: maxChars 5 with line
            // abcdefgh leaves efgh and a newline.
            if (firstBreak >= 0 && firstBreak < text.length() - 1) {
                text.delete(0, firstBreak + 1);
            } else {
                text.delete(0, text.length() - maxChars);
            }
        }
    }

    synchronized String snapshot() {
        return text.toString();
    }
}
