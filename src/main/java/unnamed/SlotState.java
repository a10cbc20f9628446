/*
 * Immutable state made of a label, enabled and locked flags, a start time and a slot index, with
 * value equality over all five.
 */
package unnamed;

public final class SlotState extends BaseRecord {

    public final String label;

    public final long startedAt;
    public final boolean enabled;
    public final boolean locked;
    // As the transmit slot state (PowerHost.slotHost): the selected TX slot's position (the
    // OperatorId ordinal, EVEN before ODD); -1 in the catalog state, which has no slot.
    public final int index;

    /**
     * Used for states without a slot.
     */
    public SlotState(String label, boolean enabled, boolean locked, long startedAt) {
        this(label, enabled, locked, startedAt, -1);
    }

    public SlotState(String label, boolean enabled, boolean locked, long startedAt, int index) {
        this.label = label;
        this.enabled = enabled;
        this.locked = locked;
        this.startedAt = startedAt;
        this.index = index;
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof SlotState)) {
            return false;
        }
        SlotState other = (SlotState) object;
        // Equality covers the four fields that hashCode mixes and the slot index, so equal states
        // hash alike.
        return this.enabled == other.enabled && this.locked == other.locked && this.startedAt == other.startedAt && this.label.equals(other.label) && this.index == other.index;
    }

    @Override
    public final int hashCode() {
        // index is left out of the hash, which stays consistent with equals. label must be
        // non-null here and in equals, or a NullPointerException is thrown.
        return this.label.hashCode() + BaseRecord.hashCombine(this.startedAt, EnumCodes.hashCombineBoolean(Boolean.hashCode(this.enabled) * 31, 31, this.locked), 31);
    }

    /**
     * Prints label, enabled, locked and startedAt under the names a to d, for example
     * SlotState[a=TX, b=true, c=false, d=0]. index is not printed.
     */
    @Override
    public final String toString() {
        String[] properties;
        Boolean enabledValue = this.enabled;
        Boolean lockedValue = this.locked;
        Long startedAtValue = this.startedAt;
        Object[] values = {this.label, enabledValue, lockedValue, startedAtValue};
        // The literal is never empty, so the split branch always runs and yields four names, one
        // for each value.
        if ("a;b;c;d".length() == 0) {
            properties = new String[0];
        } else {
            properties = "a;b;c;d".split(";");
        }
        StringBuilder builder = new StringBuilder(SlotState.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < properties.length; i++) {
            builder.append(properties[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != properties.length - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
