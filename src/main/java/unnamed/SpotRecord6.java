/*
 * Holds one spot with its reference, descriptive text, altitude and signal ranges, position, time
 * span, count, mode, band and power. The constructors normalize the input once, and isValid then
 * checks the stored values against fixed ranges. sortKey is the only field that can change after
 * construction.
 */
package unnamed;

import java.util.Locale;

public final class SpotRecord6 {
    public final String band;
    public final String callsign;
    public final String comment;
    public final int count;
    public final long endTime;
    public final double latitude;
    public final String locator;
    public final double longitude;
    public final int maxAltitude;
    public final int maxSignal;
    public final String mode;
    public final String name;
    public final int minAltitude;
    public final int minSignal;
    public final double power;
    public final long startTime;
    // Set by whoever orders a list of summits, for example to the distance from the station.
    public double sortKey;

    /**
     * Strings are trimmed, and a null becomes an empty string, so later code such as isValid can
     * call isEmpty without a null check.
     */
    public SpotRecord6(String referenceCode, String name, String comment, String locator, int minAlt, int maxAlt, double latitude, double longitude,
            int minSignal, int maxSignal, long startTime, long endTime, int count, String mode, String band, double power) {
        this.callsign = OperatorUtils.normalizeCallsigns(referenceCode);
        String safeName = "";
        this.name = name != null ? name.trim() : safeName;
        this.comment = comment != null ? comment.trim() : safeName;
        this.locator = locator != null ? locator.trim() : safeName;
        this.minAltitude = minAlt;
        this.maxAltitude = maxAlt;
        this.latitude = latitude;
        this.longitude = longitude;
        this.minSignal = minSignal;
        this.maxSignal = maxSignal;
        this.startTime = startTime;
        this.endTime = endTime;
        // A negative count is stored as 0, so -3 becomes 0.
        this.count = Math.max(0, count);
        this.mode = mode != null ? mode.trim() : safeName;
        if (band != null) {
            safeName = band.trim();
        }
        // safeName is still empty unless a band was given, so a null band is stored as an empty
        // string. A band of ' 20m ' is stored as '20M', and Locale.US keeps the upper-casing
        // independent of the device language.
        this.band = safeName.toUpperCase(Locale.US);
        this.power = power;
    }

    public final boolean isValid() {
        boolean hasReference = AlignmentWindow.isMatch(MessageMode.SOTA, this.callsign) && !this.locator.isEmpty();
        int inRange = 1;
        // A NaN or infinite coordinate fails the finite check before the range tests. Boundary
        // values such as latitude -90 and longitude 180 are accepted.
        if (!(Double.isFinite(this.latitude) && Double.isFinite(this.longitude) && -90.0d <= this.latitude && this.latitude <= 90.0d && -180.0d <= this.longitude && this.longitude <= 180.0d)) {
            inRange = 0;
        }
        int minAlt = this.minAltitude;
        if (minAlt < -500 || minAlt > 10000) {
            inRange = 0;
        }
        int maxAlt = this.maxAltitude;
        if (maxAlt < -2000 || maxAlt > 35000) {
            inRange = 0;
        }
        int minSig = this.minSignal;
        if (minSig < 0 || minSig > 10) {
            inRange = 0;
        }
        int maxSig = this.maxSignal;
        if (maxSig < 0 || maxSig > 10) {
            inRange = 0;
        }
        if (!hasReference || inRange == 0) {
            return false;
        }
        // This line is reached only when every earlier check passes, and a span whose start equals
        // its end is valid. Count, mode, band and power are not checked.
        return this.startTime <= this.endTime;
    }

    public SpotRecord6(String referenceCode, String name, String comment, String locator, int minAlt, int maxAlt, double latitude, double longitude,
            int minSignal, int maxSignal, long startTime, long endTime, int count, String mode, String band) {
        // Power defaults to NaN, which isValid never examines.
        this(referenceCode, name, comment, locator, minAlt, maxAlt, latitude, longitude, minSignal, maxSignal, startTime, endTime, count, mode, band, Double.NaN);
    }
}
