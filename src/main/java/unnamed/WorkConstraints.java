/*
 * Holds the conditions that gate one piece of work and compares them by value. The constructor
 * turns a null trigger set into an empty one, so hasContentUriTriggers, equals and hashCode never
 * see null. equals and hashCode both go through a() rather than the wrapper object, so constraints
 * with different wrappers around the same request count as equal.
 */
package unnamed;

import android.net.NetworkRequest;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * What must hold before a piece of work may run: a network of some type (or a specific network
 * request), charging, an idle device, battery and storage not low, and content URI triggers with
 * their delays. Stored column by column in the WorkSpec table.
 */
public final class WorkConstraints {
    /**
     * May be null or wrap a null request (WorkSpec.hasConstraints builds
     * NetworkRequestSpec(null)); a() maps both cases to null.
     */
    public final NetworkRequestSpec requiredNetworkRequest;
    public final NetworkType requiredNetworkType;
    public final boolean charging;
    public final boolean deviceIdle;
    public final boolean batteryNotLow;
    public final boolean storageNotLow;
    /** -1 when the work has no content trigger. */
    public final long contentTriggerUpdateDelayMillis;
    /**
     * Like the update delay, the stored column defaults to -1 when there is no content trigger.
     */
    public final long contentTriggerMaxDelayMillis;
    public final Set contentUriTriggers;

    public WorkConstraints(NetworkRequestSpec requiredNetworkRequest, NetworkType requiredNetworkType,
            boolean charging, boolean deviceIdle, boolean batteryNotLow, boolean storageNotLow,
            long contentTriggerUpdateDelayMillis, long contentTriggerMaxDelayMillis,
            Set contentUriTriggers) {
        this.requiredNetworkRequest = requiredNetworkRequest;
        this.requiredNetworkType = requiredNetworkType;
        this.charging = charging;
        this.deviceIdle = deviceIdle;
        this.batteryNotLow = batteryNotLow;
        this.storageNotLow = storageNotLow;
        this.contentTriggerUpdateDelayMillis = contentTriggerUpdateDelayMillis;
        this.contentTriggerMaxDelayMillis = contentTriggerMaxDelayMillis;
        // The given set is kept by reference, so later changes to the caller's set show up here.
        this.contentUriTriggers = contentUriTriggers == null ? Collections.emptySet() : contentUriTriggers;
    }

    /** The specific network request, or null when the network type alone decides. */
    public NetworkRequest a() {
        // This null mapping is what lets a null wrapper and a wrapper around a null request
        // compare equal.
        return requiredNetworkRequest == null ? null : requiredNetworkRequest.networkRequest;
    }

    public boolean hasContentUriTriggers() {
        return !contentUriTriggers.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WorkConstraints)) {
            return false;
        }
        WorkConstraints that = (WorkConstraints) other;
        // The inner requests are compared, not their wrappers. For example, a spec holding new
        // NetworkRequestSpec(null) with NOT_REQUIRED, all flags false and both delays -1 equals
        // the empty default, so hasConstraints returns false.
        return charging == that.charging
                && deviceIdle == that.deviceIdle
                && batteryNotLow == that.batteryNotLow
                && storageNotLow == that.storageNotLow
                && contentTriggerUpdateDelayMillis == that.contentTriggerUpdateDelayMillis
                && contentTriggerMaxDelayMillis == that.contentTriggerMaxDelayMillis
                && Objects.equals(a(), that.a())
                && requiredNetworkType == that.requiredNetworkType
                && contentUriTriggers.equals(that.contentUriTriggers);
    }

    @Override
    public int hashCode() {
        // Hashes the same values equals compares, including a() instead of the wrapper, so equal
        // constraints hash equal.
        return Objects.hash(requiredNetworkType, charging, deviceIdle, batteryNotLow, storageNotLow,
                contentTriggerUpdateDelayMillis, contentTriggerMaxDelayMillis, contentUriTriggers,
                a());
    }

    @Override
    public String toString() {
        // The network request is left out of this text, so two constraints that differ only there
        // print the same.
        return "Constraints{requiredNetworkType=" + requiredNetworkType + ", requiresCharging=" + charging
                + ", requiresDeviceIdle=" + deviceIdle + ", requiresBatteryNotLow=" + batteryNotLow
                + ", requiresStorageNotLow=" + storageNotLow + ", contentTriggerUpdateDelayMillis="
                + contentTriggerUpdateDelayMillis + ", contentTriggerMaxDelayMillis="
                + contentTriggerMaxDelayMillis + ", contentUriTriggers=" + contentUriTriggers + "}";
    }
}
