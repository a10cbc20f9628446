package unnamed;

/**
 * A seqlock snapshot of a queue's connection state: the state, the version it was read at, and
 * whether the read was consistent (no writer in between). state must be non-null, or equals and
 * hashCode throw.
 */
public final class TimedValue2 extends BaseRecord {
    public final ConnectionState state;
    public final long version;
    public final boolean valid;

    public TimedValue2(ConnectionState state, long version, boolean valid) {
        this.state = state;
        this.version = version;
        this.valid = valid;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof TimedValue2) {
            TimedValue2 rhs = (TimedValue2) o;
            return valid == rhs.valid && version == rhs.version && state.equals(rhs.state);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // version and the valid hash go through hashCombine, and the state hash is added afterwards.
        return hashCombine(version, Boolean.hashCode(valid) * 31, 31) + state.hashCode();
    }

    @Override
	public final String toString() {
		// Fields print as a, b and c for state, version and valid.
		String[] strs = {"a", "b", "c"};
		Object[] objs = {state, version, valid};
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
