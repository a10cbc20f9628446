package unnamed;

import java.util.Locale;

/**
 * One row of the QRZ station cache: a QRZ lookup with its text fields trimmed, freed of control
 * characters and capped in length, the callsign upper-cased, and the time it was fetched and
 * until when it may be used.
 */
public final class SanitizedRecord {
    // A cached lookup is reused for a week before QRZ is asked again.
    public static final long TTL_MILLIS = 7L * 24L * 60L * 60L * 1000L;
    public static final int MAX_TEXT = 256;

    public final String callsign;
    public final String call;
    public final String displayName;
    public final String nickname;
    public final String aliases;
    public final String city;
    public final String state;
    public final String country;
    public final String grid;
    public final String county;
    public final String dxcc;
    public final String licenseClass;
    public final String expirationDate;
    public final String qslManager;
    public final boolean eqsl;
    public final boolean mailQsl;
    public final String modifiedDate;
    public final long fetchedAtMillis;
    public final long expiresAtMillis;

    public SanitizedRecord(String callsign, String displayName, String nickname, String aliases, String city,
                           String state, String country, String grid, String county, String dxcc,
                           String licenseClass, String expirationDate, String qslManager, boolean eqsl,
                           boolean mailQsl, String modifiedDate, long fetchedAtMillis, long expiresAtMillis) {
        this.callsign = callsign;
        this.call = callsign;
        this.displayName = displayName;
        this.nickname = nickname;
        this.aliases = aliases;
        this.city = city;
        this.state = state;
        this.country = country;
        this.grid = grid;
        this.county = county;
        this.dxcc = dxcc;
        this.licenseClass = licenseClass;
        this.expirationDate = expirationDate;
        this.qslManager = qslManager;
        this.eqsl = eqsl;
        this.mailQsl = mailQsl;
        this.modifiedDate = modifiedDate;
        this.fetchedAtMillis = fetchedAtMillis;
        this.expiresAtMillis = expiresAtMillis;
    }

    /**
     * The cache row for a QRZ lookup; null when the lookup has no usable callsign or fetch time.
     */
    public static SanitizedRecord sanitize(QrzRecord record) {
        if (record == null) {
            return null;
        }
        String callsign = clean(record.call).toUpperCase(Locale.US);
        if (callsign.isEmpty() || callsign.length() > 32 || record.fetched <= 0L) {
            return null;
        }
        return new SanitizedRecord(callsign, clean(record.name), clean(record.nickname),
                clean(record.aliases), clean(record.city), clean(record.state), clean(record.country),
                clean(record.grid).toUpperCase(Locale.US), clean(record.county), clean(record.dxcc),
                clean(record.licenseClass), clean(record.expires), clean(record.qslManager),
                record.eqsl, record.mqsl, clean(record.modified), record.fetched,
                record.fetched + TTL_MILLIS);
    }

    /** Trimmed, control characters dropped, at most MAX_TEXT characters; null gives "". */
    public static String clean(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(Math.min(value.length(), MAX_TEXT));
        for (int i = 0; i < value.length() && text.length() < MAX_TEXT; i++) {
            char c = value.charAt(i);
            if (!Character.isISOControl(c)) {
                text.append(c);
            }
        }
        return text.toString().trim();
    }

    public boolean isExpired(long nowMillis) {
        return nowMillis >= expiresAtMillis;
    }
}
