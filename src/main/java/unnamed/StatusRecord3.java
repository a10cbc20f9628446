/*
 * Value object made of two PreparedQso references, three flags and a timestamp, with equality,
 * hashing and a labelled text form over all six fields.
 */
package unnamed;

import java.util.Objects;

public final class StatusRecord3 extends BaseRecord {
	public final PreparedQso primary;
	public final PreparedQso secondary;
	public final boolean active;
	public final boolean verified;
	public final long timestamp;
	public final boolean hidden;

	public StatusRecord3(
			PreparedQso primary,
			PreparedQso secondary,
			boolean active,
			boolean verified,
			long timestamp,
			boolean hidden
	) {
		this.primary = primary;
		this.secondary = secondary;
		this.active = active;
		this.verified = verified;
		this.timestamp = timestamp;
		this.hidden = hidden;
	}

	@Override
	public final boolean equals( Object object) {
		if (object instanceof StatusRecord3) {
            StatusRecord3 other = (StatusRecord3) object;
            // primary and secondary are compared by reference, not by equals, so two records
            // holding equal but distinct PreparedQso objects are unequal.
            return this.active == other.active
					&& this.verified == other.verified
					&& this.hidden == other.hidden
					&& this.timestamp == other.timestamp
					&& this.primary == other.primary
					&& this.secondary == other.secondary;
		}
		return false;
	}

	@Override
	public final int hashCode() {

        // Fields are folded in the order active, verified, hidden, timestamp, primary, secondary,
        // each combined with 31. Equal records hold the very same PreparedQso objects and the same
        // flags and time, so they always hash alike.
        int hash = Boolean.hashCode(this.active) * 31;
        boolean flag = this.verified;
        hash = EnumCodes.hashCombineBoolean(hash, 31, flag);
        flag = this.hidden;
        hash = EnumCodes.hashCombineBoolean(hash, 31, flag);
		long time = this.timestamp;
        hash = BaseRecord.hashCombine(time, hash, 31);
        // Objects.hashCode lets a null primary or secondary contribute 0 instead of throwing.
        hash = (Objects.hashCode(this.primary) + hash) * 31;
        return Objects.hashCode(this.secondary) + hash;
	}

	@Override
	public final String toString() {

        final Boolean boxedActive = this.active;
        final Boolean boxedVerified = this.verified;
        final Long boxedTimestamp = this.timestamp;
        final Boolean boxedHidden = this.hidden;
        final Object[] values = new Object[]{this.primary, this.secondary, boxedActive, boxedVerified, boxedTimestamp, boxedHidden};
        final String[] names;
        // Labels a through f match the values by position, for example StatusRecord3[a=..., b=...,
        // c=true, d=false, e=1000, f=false].
        if ("a;b;c;d;e;f".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f".split(";");
        }
        StringBuilder builder = new StringBuilder(StatusRecord3.class.getSimpleName());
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
