/*
 * Covers five WorkSpec constraints in one class, chosen by kind: 0 is charging, 1 is battery not
 * low, 2 is a connected network, 3 is an unmetered network, and any other value is storage not
 * low. accepts tells whether a WorkSpec asks for this constraint, getCapacity returns a fixed
 * number per kind, and isValid turns the tracked value into a boolean.
 */
package unnamed;

public final class ConnectivityConstraint extends ChannelFlow {
    public final int kind;

    public ConnectivityConstraint(ConstraintTracker tracker, int i) {
        super(tracker);
        this.kind = i;
    }

    @Override // unnamed.ChannelFlow
    public final boolean accepts(WorkSpec workSpec) {
        int i = this.kind;
        boolean z = false;
        switch (i) {
            case 0:
                return workSpec.constraints.charging;
            case 1:
                return workSpec.constraints.batteryNotLow;
            case 2:
                // Only an exact CONNECTED requirement matches here; a WorkSpec that needs
                // UNMETERED is handled by kind 3.
                if (workSpec.constraints.requiredNetworkType == NetworkType.CONNECTED) {
                    z = true;
                }
                return z;
            case 3:
                if (workSpec.constraints.requiredNetworkType == NetworkType.UNMETERED) {
                    z = true;
                }
                return z;
            default:
                return workSpec.constraints.storageNotLow;
        }
    }

    @Override // unnamed.ChannelFlow
    public final int getCapacity() {
        int i = this.kind;
        switch (i) {
            case 0:
                return 6;
            case 1:
                return 5;
            case 2:
                return 7;
            case 3:
                return 7;
            default:
                return 9;
        }
    }

    @Override // unnamed.ChannelFlow
    public final boolean isValid(Object obj) {
        int i = this.kind;
        boolean z = false;
        switch (i) {
            case 0:
                // Returns true when the tracked Boolean is false; charging false gives true.
                if (!((Boolean) obj).booleanValue()) {
                    z = true;
                }
                return z;
            case 1:
                if (!((Boolean) obj).booleanValue()) {
                    z = true;
                }
                return z;
            case 2:
                ConstraintValue value = (ConstraintValue) obj;
                // Kind 2 returns true unless the value is present, ready and not overridden. A
                // value that is present and ready but overridden still gives true.
                if (!value.overridden && value.present && value.ready) {
                    z = true;
                }
                return !z;
            case 3:
                ConstraintValue value2 = (ConstraintValue) obj;
                // Returns true if the value is not present, is suspended or is overridden. A
                // present value with neither flag set gives false.
                if (!value2.present || value2.suspended || value2.overridden) {
                    z = true;
                }
                return z;
            default:
                if (!((Boolean) obj).booleanValue()) {
                    z = true;
                }
                return z;
        }
    }
}
