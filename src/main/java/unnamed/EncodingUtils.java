package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

/**
 * The little-endian unsigned integers and zlib blocks of the ART profile format, and the
 * normalized form of POTA location lists.
 */
public final class EncodingUtils {
    private EncodingUtils() {
    }

    /** Reads numberOfBytes bytes as an unsigned little-endian number. */
    public static long readUInt(InputStream stream, int numberOfBytes) throws IOException {
        byte[] bytes = readBytes(stream, numberOfBytes);
        long value = 0L;
        for (int index = 0; index < numberOfBytes; index++) {
            value += ((long) (bytes[index] & 0xFF)) << (index * 8);
        }
        return value;
    }

    /** Reads exactly length bytes, failing at an early end of the stream. */
    public static byte[] readBytes(InputStream stream, int length) throws IOException {
        byte[] buffer = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = stream.read(buffer, offset, length - offset);
            if (read < 0) {
                throw new IllegalStateException("Not enough bytes to read: " + length);
            }
            offset += read;
        }
        return buffer;
    }

    /** Writes the low numberOfBytes bytes of value, least significant first. */
    public static void writeUInt(OutputStream stream, long value, int numberOfBytes) throws IOException {
        byte[] buffer = new byte[numberOfBytes];
        for (int index = 0; index < numberOfBytes; index++) {
            buffer[index] = (byte) ((value >> (index * 8)) & 0xFF);
        }
        stream.write(buffer);
    }

    public static void writeUInt16(OutputStream stream, int value) throws IOException {
        writeUInt(stream, value, 2);
    }

    /**
     * Inflates a zlib block of compressedSize bytes that must give exactly uncompressedSize
     * bytes.
     */
    public static byte[] readCompressed(InputStream stream, int compressedSize, int uncompressedSize) throws IOException {
        Inflater inflater = new Inflater();
        try {
            byte[] result = new byte[uncompressedSize];
            int totalBytesRead = 0;
            int totalBytesInflated = 0;
            byte[] input = new byte[2048];
            while (!inflater.finished() && !inflater.needsDictionary() && totalBytesRead < compressedSize) {
                int bytesRead = stream.read(input);
                if (bytesRead < 0) {
                    throw new IllegalStateException("Invalid zip data. Stream ended after " + totalBytesRead + " bytes. Expected "
                            + compressedSize + " bytes");
                }
                inflater.setInput(input, 0, bytesRead);
                try {
                    totalBytesInflated += inflater.inflate(result, totalBytesInflated, uncompressedSize - totalBytesInflated);
                } catch (DataFormatException e) {
                    throw new IllegalStateException(e.getMessage());
                }
                totalBytesRead += bytesRead;
            }
            if (totalBytesRead != compressedSize) {
                throw new IllegalStateException("Didn't read enough bytes during decompression. expected="
                        + compressedSize + " actual=" + totalBytesRead);
            }
            if (!inflater.finished()) {
                throw new IllegalStateException("Inflater did not finish");
            }
            return result;
        } finally {
            inflater.end();
        }
    }

    /** zlib-compresses data at the fastest compression level. */
    public static byte[] compress(byte[] data) throws IOException {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflaterStream = new DeflaterOutputStream(out, deflater)) {
            deflaterStream.write(data);
        } finally {
            deflater.end();
        }
        return out.toByteArray();
    }

    /**
     * A POTA location list ("US-CA, us-nv") as upper-case codes joined by commas, each once and in
     * the order given; null or blank gives "".
     */
    public static String normalizeLocation(String locations) {
        if (locations == null) {
            return "";
        }
        LinkedHashSet<String> codes = new LinkedHashSet<>();
        for (String part : locations.split("[,;\\s]+")) {
            String code = part.trim().toUpperCase(Locale.US);
            if (!code.isEmpty()) {
                codes.add(code);
            }
        }
        return String.join(",", codes);
    }
}
