/*
 * Produces a lowercase hex SHA-256 digest of a contact's key fields. The six instance fields only
 * hold values; the static hashFields does not use them and reads a field map instead. Every name
 * and value is written with its length and a colon in front, so values cannot run into each other.
 * For example, CALL=K1AB contributes "4:CALL4:K1AB". A missing field contributes its name followed
 * by "0:".
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/** Hex SHA-256 digest over a QSO's key fields, each written length-prefixed. */
public final class QsoDigest {

    public final String stationCallsign;
    public final String call;
    public final String qsoDate;
    public final String timeOn;
    public final String band;
    public final long frequency;

    public QsoDigest(String stationCallsign, String call, String qsoDate, String timeOn, String band,
            long frequency) {
        this.stationCallsign = stationCallsign;
        this.call = call;
        this.qsoDate = qsoDate;
        this.timeOn = timeOn;
        this.band = band;
        this.frequency = frequency;
    }

    public static String hashFields(Map<String, String> contactFields) {
        StringBuilder material = new StringBuilder();
        // The order and spelling of these eight names are part of the input, so changing either
        // one changes every digest.
        String[] names = {"STATION_CALLSIGN", "CALL", "QSO_DATE", "TIME_ON", "BAND", "FREQ",
                "MODE", "APP_LOTW_MODE"};
        for (String name : names) {
            // An absent key and an empty value give identical material.
            String value = contactFields.getOrDefault(name, "");
            material.append(name.length()).append(':').append(name)
                    .append(value.length()).append(':').append(value);
        }

        try {
            byte[] hashed = MessageDigest.getInstance("SHA-256")
                    .digest(material.toString().getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[hashed.length * 2];
            final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                    'a', 'b', 'c', 'd', 'e', 'f'};
            for (int i = 0; i < hashed.length; i++) {
                // The & 0xff mask turns the signed byte into 0 to 255; byte -1 becomes 255 and is
                // written "ff". The output is always 64 characters.
                int value = hashed[i] & 0xff;
                hex[i * 2] = digits[value >>> 4];
                hex[i * 2 + 1] = digits[value & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform is required to provide SHA-256, so this branch wraps a condition
            // that should not occur.
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }
}
