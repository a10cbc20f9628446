/*
 * Value class for a profile entry, holding an operation, a radio state, a model, four flags, text
 * fields and three timestamps. equals and hashCode cover the same twelve fields, so equal entries
 * hash alike. toString prints every field under the letters a to l, in constructor order.
 */
package unnamed;

import java.util.Objects;

public final class ProfileEntry extends RadioUtil {
    public final Operation operation;
    public final boolean enabled;
    public final boolean verified;
    public final boolean paused;
    public final long startedAt;
    public final RadioState state;
    public final RigModel model;
    public final String label;
    public final String note;
    public final long createdAt;
    public final long updatedAt;
    public final boolean locked;

    public ProfileEntry(final Operation operation, final boolean enabled, final boolean verified, final boolean paused, final long startedAt, final RadioState state, final RigModel model, final String label, final String note, final long createdAt, final long updatedAt, final boolean locked) {
        this.operation = operation;
        this.enabled = enabled;
        this.verified = verified;
        this.paused = paused;
        this.startedAt = startedAt;
        this.state = state;
        this.model = model;
        this.label = label;
        this.note = note;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.locked = locked;
    }

    @Override
    public final boolean equals(final Object o) {
        boolean b = false;
        // operation is compared with equals without a null check, so it must be non-null. model,
        // label and note go through Objects.equals and may be null, and state is compared by
        // identity.
        if ((o instanceof ProfileEntry) && this.enabled == ((ProfileEntry)o).enabled && this.verified == ((ProfileEntry)o).verified && this.paused == ((ProfileEntry)o).paused && this.locked == ((ProfileEntry)o).locked && this.startedAt == ((ProfileEntry)o).startedAt && this.createdAt == ((ProfileEntry)o).createdAt && this.updatedAt == ((ProfileEntry)o).updatedAt && this.operation.equals(((ProfileEntry)o).operation) && this.state == ((ProfileEntry)o).state && Objects.equals(this.model, ((ProfileEntry)o).model) && Objects.equals(this.label, ((ProfileEntry)o).label) && Objects.equals(this.note, ((ProfileEntry)o).note)) {
            b = true;
        }
        return b;
    }

    @Override
    public final int hashCode() {
        // The hash folds the fields in a fixed order, multiplying by 31 between steps. The four
        // booleans come first, then the three timestamps through hashCombine, then operation,
        // state, model, label and note.
        final int flags = EnumCodes.hashCombineBoolean(EnumCodes.hashCombineBoolean(EnumCodes.hashCombineBoolean(Boolean.hashCode(this.enabled) * 31, 31, this.verified), 31, this.paused), 31, this.locked);
        final int withStarted = RadioUtil.hashCombine(this.startedAt, flags, 31);
        final int withCreated = RadioUtil.hashCombine(this.createdAt, withStarted, 31);
        final int withUpdated = RadioUtil.hashCombine(this.updatedAt, withCreated, 31);
        final int withOperation = (this.operation.hashCode() + withUpdated) * 31;
        final int withState = (Objects.hashCode(this.state) + withOperation) * 31;
        final int withLabel = EnumCodes.hashCombineString((Objects.hashCode(this.model) + withState) * 31, 31, this.label);
        return Objects.hashCode(this.note) + withLabel;
    }

    @Override
    public final String toString() {
        // The values array and the letter list must keep the same order and length, because the
        // loop walks the letters and takes the value at the same position.
        final Object[] o = { this.operation, this.enabled, this.verified, this.paused, this.startedAt, this.state, this.model, this.label, this.note, this.createdAt, this.updatedAt, this.locked };
        final String[] split2;
        if ("a;b;c;d;e;f;g;h;i;j;k;l".length() == 0) {
            split2 = new String[0];
        }
        else {
            split2 = "a;b;c;d;e;f;g;h;i;j;k;l".split(";");
        }
        final StringBuilder sb = new StringBuilder(ProfileEntry.class.getSimpleName());
        sb.append("[");
        for (int i = 0; i < split2.length; ++i) {
            sb.append(split2[i]);
            sb.append("=");
            sb.append(o[i]);
            if (i != split2.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
