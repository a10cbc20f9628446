/*
 * Holds small callbacks that share one class and pick their behaviour through a kind code and an
 * untyped target that each method casts to the type it needs. The callbacks log lines, schedule a
 * catalog read when the USB device changes, and submit network work. Others append sweep readings
 * to the current SWR sweep, tally radio meter snapshots, and release an unkeyed TX reservation or
 * move the radio session into recovery.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public final class DeviceController implements Action, HubFunction, UsbDeviceListener
{
	public final int kind;
	public final Object target;

	public DeviceController(final int kind, final Object target) {
		this.kind = kind;
		this.target = target;
	}

	public void logLine(final String s) {
		((ConsumerCallback) this.target).consumer.accept(s);
	}

	public boolean isReady() {
		return ((ActivityBinding) ((ModelHolder) this.target).model.binding).isReady();
	}

	@Override
	public void onUsbDeviceChanged(final UsbDevice device) {
		// The chain of casts reaches the cache store and screen through the activity's service
		// hub. The read itself is queued as a NamedTask tagged "cat-read" on the activity
		// binding's host.
		final LocalCacheStore delegate = (LocalCacheStore) ((RuntimeServiceHub) ((MainActivityBridge) this.target).activity.components.serviceHub).collaborator;
		final ScreenState screen = (ScreenState) delegate.delegate;
		final SwitchedCallback callback = new SwitchedCallback(6, delegate, device);
		final MainActivityBridge bridge = (MainActivityBridge) screen.host.bridge;
		final ActionDispatcher dispatcher = new ActionDispatcher(6, callback);
		final ActivityBinding binding = (ActivityBinding) bridge.activity.components.activityBinding;
		binding.host.schedule(new NamedTask(binding, dispatcher, "cat-read", 1), "cat-read");
	}

	public boolean postTask(final Runnable task, final String owner) {
		// The catalog caches' scheduler (CatalogCache kinds 6 and 9) wraps the catalog handler,
		// whose network task queues the work on the network I/O queue.
		return ((CatalogHandler) this.target).service.submit(task, owner);
	}

	public void addMeasurement(final SweepReading reading) {
		final RetuneTask task = (RetuneTask) this.target;
		final SwrSweepController cs = (SwrSweepController) task.payload;
		final long generation = task.id;
		synchronized (cs) {
			// A reading whose task id differs from the controller's generation comes from an older
			// sweep and is dropped. Readings are also dropped once the controller is closed or has
			// no run yet.
			if (cs.closed || generation != cs.generation || cs.results.isEmpty()) {
				return;
			}
			final SweepRun current = (SweepRun) cs.results.get(0);
			// Works on a copy of the readings, and the stored run at index 0 is replaced as a
			// whole with a new SweepRun.
			final ArrayList readings = new ArrayList<>(current.readings);
			readings.add(reading);
			cs.statusMessage = "Measured " + readings.size() + " of 21 · " + reading.describe();
			cs.results.set(0, new SweepRun(current.config, readings, 1, null));
		}
		// Called outside the lock so UI work does not run while the controller is held.
		cs.notifyUi();
	}

	@Override
	public Object apply(final RuntimeServiceHub services) throws IOException {
		final ImportTally tally = (ImportTally) this.target;
		final MeterReadings readings = ((RadioControl2) services.target).readRadioSnapshot();
		final long now = Clock.elapsedMillis();
		final Boolean state = readings.transmitting;
		final Double power = readings.power;
		final Double modulation = readings.powerPercent;
		final Double swr = readings.swr;
		final String raw = readings.raw;
		// Each snapshot updates the tally under its lock. failed counts every call. added, total
		// and matched split the calls by transmit state (unknown, on, off). skipped counts calls
		// that show output power.
		synchronized (tally) {
			// The first snapshot fixes the base time, and each logged entry shows its delay from
			// it. For example, a base of 1000 and now of 1250 gives "+250ms".
			if (tally.lastSeen < 0L) {
				tally.lastSeen = now;
			}
			++tally.failed;
			if (state == null) {
				++tally.added;
			}
			else if (state) {
				++tally.total;
			}
			else {
				++tally.matched;
			}
			if ((power != null && power > 0.05) || (modulation != null && modulation >= 1.0)) {
				++tally.skipped;
			}
			// At most 16 entries are kept. Power is shown in watts if known, otherwise as a
			// percent, otherwise as "-".
			if (tally.entries.size() < 16) {
				tally.entries.add("+" + Math.max(0L, now - tally.lastSeen) + "ms TQ=" + ((state == null) ? "?" : (state ? "1" : "0")) + " P=" + ((power != null) ? String.format(Locale.US, "%.1fW", power) : ((modulation == null) ? "-" : String.format(Locale.US, "%.0f%%", modulation))) + " SWR=" + ((swr == null) ? "-" : String.format(Locale.US, "%.2f", swr)) + " raw=" + ImportTally.truncateForDisplay(raw));
			}
		}
		return readings;
	}

	@Override
	public void run() {
		switch (this.kind) {
		case 1: {
			((ClockHost) this.target).activity.radioSession.changeMode(ConnectionState.RECOVERING, "SWR sweep cleanup");
			return;
		}
		default: {
			final DrmTrackingStrategy strategy = (DrmTrackingStrategy) this.target;
			// The reservation is released only when the TX coordinator is not transmitting. The
			// session then falls back to RX if it is still active, and to DISCONNECTED otherwise.
			final RadioSession tracker = (RadioSession) strategy.collaborator;
			// Release a TX reservation that was never keyed
			if (!((TxCoordinator) strategy.context).transmitting && tracker.getMode() == ConnectionState.TX_RESERVED) {
				tracker.changeMode(tracker.isActive() ? ConnectionState.RX : ConnectionState.DISCONNECTED, "unkeyed TX released");
			}
			return;
		}
		}
	}
}
