package unnamed;

/**
 * Value record whose equals, hashCode and toString cover all nine fields.
 */
public final class TxOpportunity extends BaseRecord {
    public final Batch profile;
    public final long startTime;
    public final long endTime;
    public final TxOutcome mode;
    public final int count;
    public final boolean active;
    public final boolean verified;
    public final boolean paused;
    public final long lastUpdate;

    public TxOpportunity(Batch profile, long startTime, long endTime, TxOutcome mode, int count, boolean active, boolean verified, boolean paused, long lastUpdate) {
        this.profile = profile;
        this.startTime = startTime;
        this.endTime = endTime;
        this.mode = mode;
        this.count = count;
        this.active = active;
        this.verified = verified;
        this.paused = paused;
        this.lastUpdate = lastUpdate;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof TxOpportunity)) return false;
        TxOpportunity other = (TxOpportunity) obj;

        // The cheap primitive comparisons run before the two object equals calls.
        return this.active == other.active
            && this.verified == other.verified
            && this.paused == other.paused
            && this.count == other.count
            && this.startTime == other.startTime
            && this.endTime == other.endTime
            && this.lastUpdate == other.lastUpdate
            && this.profile.equals(other.profile)
            && this.mode.equals(other.mode);
    }

    @Override
    public final int hashCode() {
        // Every field compared in equals is mixed in here with the factor 31, so equal records
        // hash alike. A field added to one method must be added to the other.
        int result = Boolean.hashCode(this.active);
        result = EnumCodes.hashCombineBoolean(result * 31, 31, this.verified);
        result = Boolean.hashCode(this.paused) + result;
        result = (result * 31) + this.count;
        result = BaseRecord.hashCombine(this.startTime, result * 31, 31);
        result = BaseRecord.hashCombine(this.endTime, result, 31);
        result = BaseRecord.hashCombine(this.lastUpdate, result, 31);
        result = (this.profile.hashCode() + result) * 31;
        result = result + this.mode.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[] {
            this.profile,
            this.startTime,
            this.endTime,
            this.mode,
            this.count,
            this.active,
            this.verified,
            this.paused,
            this.lastUpdate
        };
        // Labels a to i are matched to the values array by position. Both must keep the same order
        // and the same length of nine.
        String[] names;
        if ("a;b;c;d;e;f;g;h;i".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f;g;h;i".split(";");
        }
        StringBuilder builder = new StringBuilder(TxOpportunity.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
