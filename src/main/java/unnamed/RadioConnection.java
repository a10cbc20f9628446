package unnamed;

import android.hardware.usb.UsbDevice;

/**
 * The activity's link to its radio: the owner and its generation gate, the receive state and
 * slot schedule kept for the connection, and the status panel that shows it. bridge is the
 * activity side the connection works for, statusBridge the one its log and status go to.
 */
public final class RadioConnection {
    /**
     * Work stamped with a generation is accepted only while that generation is the newest one
     * not yet invalidated.
     */
    public static final class GenerationGate {
        private long invalidThrough = -1L;

        public synchronized void invalidate(long generation) {
            invalidThrough = Math.max(invalidThrough, generation);
        }

        public synchronized boolean isValid(long generation) {
            return generation > invalidThrough;
        }
    }

    /** The receive windows armed for the connection; an unplug resets them. */
    public static final class SlotScheduler {
        public final WindowHolder slots = new WindowHolder();
    }

    /** The USB device the connection is bound to; read and written under this object's lock. */
    public static final class DeviceState {
        public UsbDevice device;
    }

    /** The radio status shown for the connection. */
    public static final class StatusPanel {
        public final MainActivityBridge bridge;
        public final DeviceState connectionState = new DeviceState();
        public volatile boolean available;

        public StatusPanel(MainActivityBridge bridge) {
            this.bridge = bridge;
        }

        /**
         * Shows the radio as unavailable with the reason; clearSummary also drops the radio
         * summary, so no stale model or frequency stays on screen.
         */
        public void showUnavailable(String reason, boolean clearSummary) {
            available = false;
            final StatusCoordinator status = (StatusCoordinator) bridge.activity.controllers.status;
            if (status == null) {
                return;
            }
            if (clearSummary) {
                status.setRadioSummary(null);
            }
            status.setHeadline("Radio unavailable");
            status.setDetail(reason);
        }
    }

    public final MainActivityBridge bridge;
    public final MainActivityBridge statusBridge;
    public final RadioOwner owner;
    public final GenerationGate generationGate = new GenerationGate();
    public final RxState rxState = new RxState();
    public final SlotScheduler slotScheduler = new SlotScheduler();
    public final StatusPanel statusPanel;

    public RadioConnection(MainActivityBridge bridge, MainActivityBridge statusBridge, RadioOwner owner) {
        this.bridge = bridge;
        this.statusBridge = statusBridge;
        this.owner = owner;
        this.statusPanel = new StatusPanel(statusBridge);
    }
}
