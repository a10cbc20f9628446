/*
 * Splits characters from an InputStreamReader into lines through an 8192-char buffer with a
 * one-character pushback. readLine ends a line at LF, CR or CRLF and returns a PostTxRecovery
 * holding the text and an overflow flag, and nextLine wraps that in a CatalogLine.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public final class LineReader implements Closeable {
    public int pos;
    public int limit;
    public final char[] buffer;
    /**
     * Holds one character read ahead after a CR, or -1 when empty; chars range from 0 to 65535, so
     * -1 is never a real value.
     */
    public int pushback;
    public final InputStreamReader reader;

    public LineReader(InputStreamReader reader) {
        this.reader = reader;
        char[] cArr = new char[8192];
        this.buffer = cArr;
        this.pushback = -1;
    }

    @Override
    public final void close() throws IOException {
        this.reader.close();
    }

    public final int readChar() throws IOException {
        int pushed = this.pushback;
        if (pushed >= 0) {
            this.pushback = -1;
            return pushed;
        }
        int index;
        while (true) {
            index = this.pos;
            // Refills once the buffer is used up; a negative count from read marks end of stream
            // and comes back as -1.
            if (index < this.limit) {
                break;
            }
            int count = this.reader.read(this.buffer);
            this.limit = count;
            this.pos = 0;
            if (count < 0) {
                return -1;
            }
        }
        char[] cArr = this.buffer;
        this.pos = index + 1;
        return cArr[index];
    }

    public final PostTxRecovery readLine() throws IOException {
        StringBuilder sb = new StringBuilder(Math.min(256, 262144));
        boolean overflow = false;
        // read records that a content character was seen, so end of stream with nothing pending
        // returns null, while a blank line ended by LF still returns an empty line.
        boolean read = false;
        while (true) {
            int ch = readChar();
            if (ch < 0) {
                if (read) {
                    String line = overflow ? "" : sb.toString();
                    return new PostTxRecovery(line, 2, overflow);
                }
                return null;
            }
            if (ch == 10) {
                String line = overflow ? "" : sb.toString();
                return new PostTxRecovery(line, 2, overflow);
            } else if (ch == 13) {
                int peek = readChar();
                // After a CR, a following LF is swallowed so CRLF ends one line; any other
                // character is pushed back, so "ab\rcd" yields "ab" and then "cd".
                if (peek >= 0 && peek != 10) {
                    this.pushback = peek;
                }
                String line = overflow ? "" : sb.toString();
                return new PostTxRecovery(line, 2, overflow);
            } else {
                read = true;
                if (overflow) {
                    continue;
                } else {
                    // Lines longer than the limit are dropped; the rest of the line is skipped.
                    if (sb.length() >= 262144) {
                        // With the 262144 limit, a 262144-char line is kept whole, while the
                        // 262145th char sets overflow, clears the text and is itself dropped.
                        overflow = true;
                        sb.setLength(0);
                    } else {
                        sb.append((char) ch);
                    }
                }
            }
        }
    }

    /** The next line as a catalog line: an overlong line comes back ignorable, with empty text. */
    public final CatalogLine nextLine() throws IOException {
        PostTxRecovery line = readLine();
        return line == null ? null : new CatalogLine(line.message, line.ok);
    }
}
