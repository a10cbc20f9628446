package unnamed;

/**
 * The TX power reading and the transmit slot state the expected-TX-action check takes. The power
 * is unknown until the radio reports it.
 */
public final class PowerHost {
    /** The transmit slot state (a SlotState), as the slot control last set it. */
    public static final class SlotHost {
        public volatile Object slotState;
    }

    public final SlotHost slotHost = new SlotHost();
    private volatile PowerState power = PowerState.unknown();

    public void update(PowerState state) {
        power = state == null ? PowerState.unknown() : state;
    }

    public PowerState powerState() {
        return power;
    }
}
