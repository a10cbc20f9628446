/*
 * Immutable key made of an FtMode, a millisecond time and an enabled flag; equals, hashCode and
 * toString are all defined over exactly those three fields.
 */
package unnamed;

public final class DecodeKey
extends RadioUtil {
    public final FtMode station;
    public final long timeMillis;
    public final boolean enabled;

    public DecodeKey(FtMode ftMode, long l, boolean bl) {
        this.station = ftMode;
        this.timeMillis = l;
        this.enabled = bl;
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof DecodeKey)) {
            return false;
        }
        DecodeKey decodeKey = (DecodeKey)object;
        // The primitive fields are compared before the station; a null station in this key throws
        // NullPointerException instead of returning false.
        return this.enabled == decodeKey.enabled && this.timeMillis == decodeKey.timeMillis && this.station.equals(decodeKey.station);
    }

    @Override
    public final int hashCode() {
        int n = Boolean.hashCode(this.enabled);
        int n2 = n * 31;
        long l = this.timeMillis;
        // hashCombine is given the time and the running hash (the enabled hash times 31); the
        // station's hash is added last.
        int n3 = RadioUtil.hashCombine(l, n2, 31);
        return n3 + this.station.hashCode();
    }

    @Override
    public final String toString() {
        String string = "a;b;c";
        Long l = this.timeMillis;
        Boolean bl = this.enabled;
        Object[] arrobject = new Object[]{this.station, l, bl};
        // Field names are split from the semicolon list and paired by position with arrobject, so
        // time 1000 and enabled true print as DecodeKey[a=<station>, b=1000, c=true].
        String[] arrstring = string.length() == 0 ? new String[]{} : string.split(";");
        StringBuilder stringBuilder = new StringBuilder(this.getClass().getSimpleName());
        stringBuilder.append("[");
        int n = 0;
        while (n < arrstring.length) {
            stringBuilder.append(arrstring[n]);
            stringBuilder.append("=");
            stringBuilder.append(arrobject[n]);
            if (n != arrstring.length - 1) {
                stringBuilder.append(", ");
            }
            ++n;
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }
}
