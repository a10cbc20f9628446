/*
 * Declares ASCII command and reply operations on top of a radio control transport, plus one static
 * helper that scans semicolon-terminated reply frames.
 */
package app.belleto.app;

import java.io.IOException;

/** ASCII command and reply primitives for radio control transports. */
interface AsciiRadioControlTransport extends RadioControlTransport {
    void drainInput() throws IOException;

    void writeAscii(String command) throws IOException;

    String readAscii(int idleTimeoutMs, int maxBytes) throws IOException;

    String transact(String command, int idleTimeoutMs, int maxBytes) throws IOException;

    String transactForValue(String command, String requiredFragment, String requiredValue,
                            int idleTimeoutMs) throws IOException;

    String transactForReplies(String command, int idleTimeoutMs, String... requiredPrefixes)
            throws IOException;

    /** Checks the semicolon-terminated frames of a reply for one equal to prefix + value. */
    static boolean hasReplyValue(String reply, String prefix, String requiredValue) {
        // Any null argument means no match.
        if (reply == null || prefix == null || requiredValue == null) return false;
        // Each frame is trimmed and must be exactly prefix plus value; "FA00014074000;MD2;" with
        // prefix "MD" and value "2" matches on the second frame. Text after the last ';' is never
        // examined.
        for (int start = 0; start < reply.length();) {
            int divider = reply.indexOf(';', start);
            if (divider < 0) return false;
            String fragment = reply.substring(start, divider).trim();
            if (fragment.startsWith(prefix) &&
                    fragment.substring(prefix.length()).equals(requiredValue)) {
                return true;
            }
            start = divider + 1;
        }
        return false;
    }
}
