/*
 * Stores one logged contact as 17 public final fields and gives it value semantics. equals and
 * hashCode both cover all 17 fields, and toString prints them in constructor order. The hash is
 * built with RadioUtil.hashCombine, inherited from the superclass, together with helpers from
 * EnumCodes.
 */
package unnamed;

import java.util.Objects;

public final class QsoRecord3 extends RadioUtil {
    public final long timeMillis;
    public final String callsign;
    public final FtMode exchange;
    public final OperatorId session;
    public final int serial;
    public final CallDirection band;
    public final TimeSlotMode mode;
    public final String rstSent;
    public final String rstReceived;
    public final MessageType location;
    public final String comment;
    public final boolean confirmed;
    public final boolean synced;
    public final String operatorName;
    public final String stationId;
    public final long durationMillis;

    public final boolean active;

    /**
     * Stores every argument as passed, with no null checks and no copying.
     */
    public QsoRecord3(long timeMillis, String callsign, FtMode exchange, OperatorId session, int serial, CallDirection band, TimeSlotMode mode, String rstSent, String rstReceived, MessageType location, String comment, boolean confirmed, boolean synced, String operatorName, String stationId, long durationMillis, boolean active) {
        this.timeMillis = timeMillis;
        this.callsign = callsign;
        this.exchange = exchange;
        this.session = session;
        this.serial = serial;
        this.band = band;
        this.mode = mode;
        this.rstSent = rstSent;
        this.rstReceived = rstReceived;
        this.location = location;
        this.comment = comment;
        this.confirmed = confirmed;
        this.synced = synced;
        this.operatorName = operatorName;
        this.stationId = stationId;
        this.durationMillis = durationMillis;
        this.active = active;
    }

    /**
     * Equal only when all 17 fields match. Primitive fields are compared first, so cheap
     * mismatches stop the chain before any object comparison. band and mode are called directly
     * instead of through Objects.equals, so both must be non-null on this record.
     */
    @Override
    public final boolean equals(Object object) {
        if (object instanceof QsoRecord3) {
            QsoRecord3 other = (QsoRecord3) object;
            return this.confirmed == other.confirmed
                    && this.synced == other.synced
                    && this.active == other.active
                    && this.serial == other.serial
                    && this.timeMillis == other.timeMillis
                    && this.durationMillis == other.durationMillis
                    && Objects.equals(this.callsign, other.callsign)
                    && Objects.equals(this.exchange, other.exchange)
                    && Objects.equals(this.session, other.session)
                    && this.band.equals(other.band)
                    && this.mode.equals(other.mode)
                    && Objects.equals(this.rstSent, other.rstSent)
                    && Objects.equals(this.rstReceived, other.rstReceived)
                    && Objects.equals(this.location, other.location)
                    && Objects.equals(this.comment, other.comment)
                    && Objects.equals(this.operatorName, other.operatorName)
                    && Objects.equals(this.stationId, other.stationId);
        }
        // Reached for null and for any object that is not a QsoRecord3, since instanceof is false
        // for both.
        return false;
    }

    /**
     * Folds the fields in the same order as equals, multiplying the running value by 31 between
     * steps, so records that are equal give equal hashes. Objects.hashCode contributes 0 for a
     * null reference, but band and mode are dereferenced and must be non-null.
     */
    @Override
    public final int hashCode() {
        // Starts from confirmed's hash times 31 and mixes in synced through
        // EnumCodes.hashCombineBoolean, which takes the running value and the multiplier.
        int n2 = EnumCodes.hashCombineBoolean(Boolean.hashCode(this.confirmed) * 31, 31, this.synced);
        // Adds active and serial with a multiply by 31 after each step, leaving the value ready
        // for the long timestamp.
        n2 = ((Boolean.hashCode(this.active) + n2) * 31 + this.serial) * 31;
        n2 = RadioUtil.hashCombine(this.timeMillis, n2, 31);
        // durationMillis is folded in by RadioUtil.hashCombine first, and callsign is then mixed
        // into that result.
        n2 = EnumCodes.hashCombineString(RadioUtil.hashCombine(this.durationMillis, n2, 31), 31, this.callsign);
        n2 = (Objects.hashCode(this.exchange) + n2) * 31;
        n2 = (Objects.hashCode(this.session) + n2) * 31;
        n2 = (this.band.hashCode() + n2) * 31;
        n2 = EnumCodes.hashCombineString(EnumCodes.hashCombineString((this.mode.hashCode() + n2) * 31, 31, this.rstSent), 31, this.rstReceived);
        n2 = EnumCodes.hashCombineString(EnumCodes.hashCombineString((Objects.hashCode(this.location) + n2) * 31, 31, this.comment), 31, this.operatorName);
        // stationId is added last, with no trailing multiply.
        return Objects.hashCode(this.stationId) + n2;
    }

    @Override
    public final String toString() {
        // Primitive fields are boxed so they can sit in the Object array next to the references.
        Long l = timeMillis;
        Integer serialValue = serial;
        Boolean bl = this.confirmed;
        Boolean bl2 = this.synced;
        Long l2 = this.durationMillis;
        Boolean bl3 = this.active;
        Object[] fields = new Object[]{l, this.callsign, this.exchange, this.session, serialValue, this.band, this.mode, this.rstSent, this.rstReceived, this.location, this.comment, bl, bl2, this.operatorName, this.stationId, l2, bl3};
        // The names string is non-empty, so it is always split, giving 17 one-letter labels paired
        // by position with the 17 values. A record whose callsign is "K1ABC" prints as
        // QsoRecord3[a=<time>, b=K1ABC, ...].
        String[] fieldNames = ("a;b;c;d;e;f;g;h;i;j;k;l;m;n;o;p;q").length() == 0 ? new String[0] : ("a;b;c;d;e;f;g;h;i;j;k;l;m;n;o;p;q").split(";");
        StringBuilder sb = new StringBuilder(QsoRecord3.class.getSimpleName());
        sb.append("[");
        for (int i = 0; i < fieldNames.length; ++i) {
            sb.append(fieldNames[i]);
            sb.append("=");
            sb.append(fields[i]);
            // Skips the separator after the last pair, so the text ends with "]" directly.
            if (i == fieldNames.length - 1) continue;
            sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }
}
