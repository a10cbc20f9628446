package unnamed;

/**
 * Value record of key, time and flag; key must be non-null, or equals and hashCode throw.
 */
public final class TimedValue2 extends BaseRecord {
    public final ConnectionState key;
    public final long time;
    public final boolean flag;

    public TimedValue2(ConnectionState key, long time, boolean flag) {
        this.key = key;
        this.time = time;
        this.flag = flag;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof TimedValue2) {
            TimedValue2 rhs = (TimedValue2) o;
            return flag == rhs.flag && time == rhs.time && key.equals(rhs.key);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // time and the flag hash go through hashCombine, and the key hash is added afterwards.
        return hashCombine(time, Boolean.hashCode(flag) * 31, 31) + key.hashCode();
    }

    @Override
	public final String toString() {
		// Fields print as a, b and c for key, time and flag.
		String[] strs = {"a", "b", "c"};
		Object[] objs = {key, time, flag};
		StringBuilder sb = new StringBuilder(TimedValue2.class.getSimpleName());
		sb.append("[");
		for (int i = 0; i < strs.length; i++) {
			sb.append(strs[i]);
			sb.append("=");
			sb.append(objs[i]);
			if (i != strs.length-1) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
