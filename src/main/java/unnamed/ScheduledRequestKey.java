/*
 * Value key built from a run time, rig model, band, power source and priority. equals and hashCode
 * cover all five fields. source must be non-null, while target and filter may be null. toString
 * labels the fields a through e.
 */
package unnamed;

import java.util.Objects;

public final class ScheduledRequestKey extends RadioUtil {
    public final long timestamp;
    public final RigModel source;
    public final Band target;
    public final PowerSource filter;
    public final int priority;

    public ScheduledRequestKey(long runTime, RigModel source, Band target, PowerSource filter, int priority) {
        this.timestamp = runTime;
        this.source = source;
        this.target = target;
        this.filter = filter;
        this.priority = priority;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ScheduledRequestKey) {
            ScheduledRequestKey queryKey = (ScheduledRequestKey) obj;
            // The primitive fields are compared first; source.equals throws NullPointerException
            // when source is null, while Objects.equals lets target and filter be null.
            return this.priority == queryKey.priority && this.timestamp == queryKey.timestamp && this.source.equals(queryKey.source) && Objects.equals(this.target, queryKey.target) && Objects.equals(this.filter, queryKey.filter);
        }
        return false;
    }

    @Override
    public final String toString() {
        // Labels match by position: a is the timestamp, b the source, c the target, d the filter
        // and e the priority.
        Object[] values = new Object[]{Long.valueOf(this.timestamp), this.source, this.target, this.filter, Integer.valueOf(this.priority)};
        String str = "a;b;c;d;e";
        String[] names = str.length() == 0 ? new String[0] : str.split(";");
        StringBuilder builder = new StringBuilder(ScheduledRequestKey.class.getSimpleName());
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

    @Override
    public final int hashCode() {
        // The hash starts from priority and multiplies by 31 before each field is added; null
        // target or filter adds 0 through Objects.hashCode.
        int result = this.priority * 31;
        int result2 = RadioUtil.hashCombine(this.timestamp, result, 31);
        int result3 = (this.source.hashCode() + result2) * 31;
        int result4 = (Objects.hashCode(this.target) + result3) * 31;
        return Objects.hashCode(this.filter) + result4;
    }
}
