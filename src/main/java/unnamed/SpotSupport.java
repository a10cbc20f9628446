package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * One class serves several roles chosen by kind: a key or token compared by identity, the
 * database and job callbacks, the plain view-model factory that AndroidViewModelFactory extends,
 * and, through the two-long constructor, a radio's receive and transmit frequency state.
 */
public class SpotSupport {
    public final int kind;
    // Frequency state: what the radio reports for receive and for transmit, in Hz.
    public final long receiveHz;
    public final long transmitHz;

    public SpotSupport(int kind) {
        this.kind = kind;
        this.receiveHz = 0L;
        this.transmitHz = 0L;
    }

    public SpotSupport(long receiveHz, long transmitHz) {
        this.kind = -1;
        this.receiveHz = receiveHz;
        this.transmitHz = transmitHz;
    }

    /**
     * The plain factory: builds the model through its public no-argument constructor. Each
     * reflection failure is rethrown with the class named, as AndroidViewModelFactory does.
     */
    public ResourceOwner a(Class c) {
        try {
            return (ResourceOwner) c.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException
                 | InvocationTargetException e) {
            throw new RuntimeException("Cannot create an instance of " + c, e);
        }
    }

    /**
     * Spot callsigns compare case-blind and without surrounding spaces; a missing callsign on
     * either side matches nothing.
     */
    public static boolean matchesCallsign(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        String a = first.trim();
        return !a.isEmpty() && a.toUpperCase(Locale.US).equals(second.trim().toUpperCase(Locale.US));
    }

    /**
     * Reads the whole stream as UTF-8, keeping at most 64 KiB: a server's reply is only shown in
     * short error messages, so a longer body is cut rather than held in memory.
     */
    public static String readLimitedUtf8(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int limit = 65536;
        int read;
        while (out.size() < limit && (read = input.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * A POTA spot needs the activator's callsign, the park reference, the mode and a positive
     * frequency before it is sent; anything missing is refused here rather than by the server.
     */
    public static void validatePotaSpot(PotaSpot spot) {
        if (spot == null) {
            throw new IllegalArgumentException("POTA spot is required.");
        }
        if (spot.login == null || spot.login.trim().isEmpty()) {
            throw new IllegalArgumentException("POTA spot needs the activator callsign.");
        }
        if (spot.passwordCiphertext == null || spot.passwordCiphertext.trim().isEmpty()) {
            throw new IllegalArgumentException("POTA spot needs a park reference.");
        }
        if (spot.passwordIv == null || spot.passwordIv.trim().isEmpty()) {
            throw new IllegalArgumentException("POTA spot needs a mode.");
        }
        if (spot.checkedAt <= 0L) {
            throw new IllegalArgumentException("POTA spot needs a frequency.");
        }
    }

    /**
     * Quotes the text as a JSON string; null becomes the JSON literal null.
     */
    public static String quoteJson(String value) {
        if (value == null) {
            return "null";
        }
        return org.json.JSONObject.quote(value);
    }

    @Override
    public String toString() {
        return kind >= 0 ? "SpotSupport(" + kind + ")" : "FrequencyState(rx=" + receiveHz + ", tx=" + transmitHz + ")";
    }
}
