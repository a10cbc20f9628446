/*
 * Two alternating slot parities; the time-based lookup is left to ModeTiming.
 */
package app.belleto.app;

enum SlotParity {
    EVEN("Even"),
    ODD("Odd");

    final String label;

    SlotParity(String label) {
        this.label = label;
    }

    SlotParity opposite() {
        return this == EVEN ? ODD : EVEN;
    }

    static SlotParity at(long timestampMillis, DigitalMode mode) {
        return ModeTiming.slotParityAt(timestampMillis, mode);
    }
}
