/*
 * Holds one contact entry; the constructor normalises the call sign and fills in a missing
 * direction, and all fields are final.
 */
package unnamed;

import java.util.Locale;

/**
 * Contact data with a normalized call sign.
 */
public final class ContactRecord2 {
    public final long timestampMs;
    public final String callSign;
    public final CallDirection direction;
    public final boolean acknowledged;
    public final TimeSlotMode priority;

    public ContactRecord2(String callSign, CallDirection direction,
            boolean acknowledged, TimeSlotMode priority, long timestampMs) {
        this.timestampMs = timestampMs;
        // A null call sign becomes "", others are trimmed and upper-cased, e.g. " k1abc " becomes
        // "K1ABC"; Locale.US keeps the case mapping the same whatever the device language.
        this.callSign = callSign == null ? "" : callSign.trim().toUpperCase(Locale.US);
        this.direction = direction == null ? CallDirection.WE_CALLED_THEM : direction;
        this.acknowledged = acknowledged;
        this.priority = priority;
    }

    public ContactRecord2() {
        // The no-argument form uses an empty call sign and -1 as the timestamp, so hasCallSign
        // returns false.
        this("", CallDirection.WE_CALLED_THEM, false, TimeSlotMode.ROUTINE, -1L);
    }

    public final boolean hasCallSign() {
        return !callSign.isEmpty();
    }
}
