package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * How far a ClubLog history import got for a station: the next record to review, and the two
 * fingerprints (account and downloaded log) that the offset is only valid for.
 */
public final class ClublogHistoryProgress {
    public final int nextOffset;
    public final String stationCallsign;
    public final String accountFingerprint;
    public final String remoteFingerprint;
    /** The account the offset was counted for. */
    public final String sourceSession;
    /** The downloaded log the offset was counted in. */
    public final String localSession;

    public ClublogHistoryProgress(int nextOffset, String stationCallsign, String accountFingerprint, String remoteFingerprint) {
        this.nextOffset = nextOffset;
        this.stationCallsign = stationCallsign;
        this.accountFingerprint = accountFingerprint;
        this.remoteFingerprint = remoteFingerprint;
        this.sourceSession = accountFingerprint;
        this.localSession = remoteFingerprint;
    }

    /** SHA-256 of the UTF-8 text as lower-case hex, so account details are never stored as such. */
    public static String hashKey(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
