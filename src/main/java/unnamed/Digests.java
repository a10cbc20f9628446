/*
 * Turns digest bytes into lower-case hex text, two characters per byte, high nibble first.
 */
package unnamed;

/**
 * Lower-case hex text of digest bytes.
 */
public final class Digests {
    private Digests() {
    }

    public static String hexDigest(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The masks drop sign extension, so the byte 0xAB gives "ab".
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
