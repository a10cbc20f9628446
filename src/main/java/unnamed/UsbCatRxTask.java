package unnamed;

import android.hardware.usb.UsbDevice;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The two constructors store different types in the same fields. executeCatRx needs the first
 * layout and call needs the second; the wrong one throws ClassCastException.
 */
public final class UsbCatRxTask implements UsbCatRxStep, StatusProbe, CallableAction {
   public final Object owner;
   public final long startedAt;
   public final Object callsign;
   public final UsbDevice device;
   public final Object logger;

   public UsbCatRxTask(
      OperatorPanel owner,
      UsbDevice device,
      ModeSettings settings,
      long startedAt,
      RfPowerAdjuster logger
   ) {
      this.owner = owner;
      this.device = device;
      // The CQ transmission's mode settings; the CAT read needs only their mode.
      this.callsign = settings.mode;
      this.startedAt = startedAt;
      this.logger = logger;
   }

   /** The CAT read after CQ TX, as the playback hands it on (RadioOperatingController). */
   @Override
   public String read() {
      return executeCatRx();
   }

   @Override
   public String executeCatRx() {
      // The CQ transmit role of OperatorPanel: context is its TxCoordinator, metrics its
      // RadioSession and txSession its CqTransmitBridge.
      OperatorPanel owner = (OperatorPanel)this.owner;
      FtMode callsign = (FtMode)this.callsign;
      RfPowerAdjuster logger = (RfPowerAdjuster)this.logger;
      // A detached device stops what CQ TX still holds, as the QSO form does, and nothing is read.
      if (!((CqTransmitBridge)owner.txSession).host.bridge.isUsbDeviceAttached(this.device)) {
         logger.logStage("rx-skipped", "CAT RX skipped after CQ TX: USB device detached");
         ((TxCoordinator)owner.context).stopTransmit("CQ TX", false);
         return "CAT RX skipped: USB device detached";
      } else {
         // Returns whatever the dispatched task stored by the time execute returns, or "" if it
         // stored nothing.
         AtomicReference reference = new AtomicReference<>("");
         // UsbDeviceTask returns the radio to RX over CAT (TaskRunner2 kind 6, "CQ TX") and stores
         // the radio's answer; it runs inside the session lock, as the QSO form's read does.
         ((RadioSession)owner.metrics).runExclusive(new UsbDeviceTask(owner, reference, this.device, callsign, this.startedAt, logger)::run);
         return (String)reference.get();
      }
   }

   @Override
   public Object call() throws RetryResult {
      ChangeGuard guard = (ChangeGuard)this.owner;
      long generation = this.startedAt;
      String cs = (String)this.callsign;
      UsbDevice dev = this.device;
      RadioStatus2 state = (RadioStatus2)this.logger;
      // Reads CAT only for the current generation while in RX, not transmitting or keyed, with a
      // matching callsign. Any other state throws RetryResult. callsign must not be null.
      if (guard.radio.getLastTime() == generation && !guard.tx.safetyInhibit.isActive() && !guard.tx.keying.isKeyed() && guard.radio.getMode() == ConnectionState.RX && cs.equals(guard.callsign)) {
         return (RadioStatus2)guard.cat.requestDevice(
            dev,
            new ActionDispatcher(
               15,
               state
            )
         );
      } else {
         throw new RetryResult();
      }
   }

   public UsbCatRxTask(
      ChangeGuard owner,
      long startedAt,
      String callsign,
      UsbDevice device,
      RadioStatus2 logger
   ) {
      this.owner = owner;
      this.startedAt = startedAt;
      this.callsign = callsign;
      this.device = device;
      this.logger = logger;
   }
}
