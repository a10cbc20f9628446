/*
 * Value record of a range string with optional minimum and maximum frequencies, compared and
 * hashed on all three fields.
 */
package unnamed;

import java.util.Objects;

public final class FrequencyRange extends BaseRecord {
    public final String range;

    public final Integer minFrequency, maxFrequency;
    public FrequencyRange(String range, Integer min, Integer max) {
        this.range = range;
        this.minFrequency = min;
        this.maxFrequency = max;
    }

    @Override
    public final boolean equals(Object o) {
        // range must be non-null or equals and hashCode throw, while either frequency may be null
        // because Objects handles nulls.
        if (o instanceof FrequencyRange) {
            FrequencyRange rhs = (FrequencyRange) o;
            return range.equals(rhs.range) && Objects.equals(minFrequency, rhs.minFrequency) && Objects.equals(maxFrequency, rhs.maxFrequency);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Example: with range hash h, min 7 and max null, the result is (h*31 + 7)*31 + 0.
        return ((range.hashCode()) * 31 + Objects.hashCode(minFrequency)) * 31 + Objects.hashCode(maxFrequency);
    }

    @Override
	public final String toString() {
		// The fields print as a, b and c for range, min and max, as in FrequencyRange[a=x, b=7,
		// c=null].
		String[] strs = {"a", "b", "c"};
		Object[] objs = {range, minFrequency, maxFrequency};
		StringBuilder sb = new StringBuilder(FrequencyRange.class.getSimpleName());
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
