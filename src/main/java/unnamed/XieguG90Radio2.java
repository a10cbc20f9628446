/*
 * Drives a Xiegu G90 over CI-V through a CivProtocol codec bound to the port and the masked
 * address. detectModel, or a true identityVerified flag given at construction, must come before
 * readState, applyExplicitState, transmit, setFrequency and the other calls guarded by
 * requireIdentity. The frequency command form is chosen once by detectFrequencyMode and cached in
 * useForegroundVfo, which readFrequency and setFrequency share. Settings are written and then read
 * back: sendVerifiedCommand, setFrequency and setTunerEnabled each compare a readback with what
 * was sent. Checked IOExceptions raised by helpers escape undeclared through sneakyThrow.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class XieguG90Radio2 implements RadioControl2 {
   public static final List<Band> HF_BANDS;
   public final UsbCatPort port;
   public final int address;
   public final CivProtocol codec;
   public final RemoteDataLoader cache;
   /**
    * Set by the constructor or by a matching model ID in detectModel; while it is false,
    * requireIdentity rejects every guarded call.
    */
   public boolean identityVerified;
   /**
    * Null means the frequency command form is not known yet. True selects 25 00 with foreground
    * VFO 00; false selects the legacy 03 read and 05 write.
    */
   public Boolean useForegroundVfo;

   public XieguG90Radio2(UsbCatPort port, int civAddress, boolean identityVerified, Boolean useForegroundVfo) {
      super();
      this.cache = new RemoteDataLoader(15);
      this.port = port;
      // Only the low eight bits are kept, so 0x170 becomes 0x70.
      this.address = civAddress & 255;
      this.codec = new CivProtocol(port, this.address, 1);
      this.identityVerified = identityVerified;
      this.useForegroundVfo = useForegroundVfo;
   }

   @Override
   public RadioStatus2 detectModel() {
      if (!this.identityVerified) {
         // Sends 1D 19; bytes 2 and 3 of the reply hold the model ID big-endian, so 00 90 gives
         // 0x0090, which is 144.
         byte[] response = this.codec.query(29, 25);
         checkLength(4, "model identity", response);
         int modelId = (response[2] & 255) << 8 | response[3] & 255;
         if (modelId != 144) {
            SpotClient.raiseIo(String.format(Locale.US, "Xiegu model ID %04X is not a G90/G90S (expected 0090).", modelId));
            return null;
         }

         // Set only after a matching ID, so a failed check leaves the guarded calls rejected.
         this.identityVerified = true;
      }

      // Detection runs only while the form is unknown; readState would otherwise trigger it
      // through readFrequency.
      if (this.useForegroundVfo == null) {
         this.detectFrequencyMode();
      }

      // Passing true also reads the S-meter level.
      return this.readState(true);
   }

   @Override
   public String applyExplicitState(RadioStatus2 status) {
      // The baud rate is forced to 19200 before any command, so the whole sequence below runs at
      // that rate.
      if (this.port.baudRate != 19200) {
         this.port.setBaudRate(19200);
      }

      this.requireIdentity();
      // PTT is released and verified first, so the setting changes that follow are made in
      // receive.
      this.sendVerifiedCommand(new int[]{28, 0}, false, "CAT receive/PTT release", new SpotClient(28));
      // This and the two mode/filter commands below are sent without their own readback; the
      // single readState afterwards checks their combined effect.
      this.codec.sendNoReply(new int[]{7, 0});
      this.sendVerifiedCommand(new int[]{15}, false, "simplex", new SpotClient(28));
      this.sendVerifiedCommand(new int[]{22, 68}, false, "compression off", new SpotClient(28));
      this.codec.sendNoReply(6, 1, 1);
      this.codec.sendNoReply(38, 0, 1, 1, 1);
      // If this final readback reports an error, its verification reason becomes the failure
      // message.
      RadioStatus2 verified = this.readState(false);
      if (verified.hasNoError()) {
         return "Xiegu G90 ready: CAT PTT verified in RX, VFO A, simplex, compression off, USB digital mode, filter 1, line/ACC audio; RIT/XIT are manual";
      } else {
         SpotClient.raiseIo("Xiegu G90 initialization did not verify: " + verified.verification.reason);
         return null;
      }
   }

   @Override
   public LikelihoodProfile getCapabilities() {
      return LikelihoodProfile.forType(RigModel.G90);
   }

   @Override
   public RigModel getModel() {
      return RigModel.G90;
   }

   @Override
   public List<Band> getBandsForFrequency(long freq_hz) {
      return HF_BANDS;
   }

   @Override
   public int maxPowerForBand(PowerSource power_source, Band band) {
      // Null, or any band outside HF_BANDS, yields 0.
      return band != null && HF_BANDS.contains(band) ? 200 : 0;
   }

   /** The G90's limit does not depend on the power source: 200 on every HF band. */
   @Override
   public int getPowerLimit(PowerSource power_source) {
      return 200;
   }

   /** This driver serves only the G90; its identity is checked before any command. */
   @Override
   public boolean isSupportedModel() {
      return true;
   }

   public boolean isTuningSupported() {
      return true;
   }

   @Override
   public int readRfPower() {
      this.requireIdentity();
      return this.readTxPowerSetting();
   }

   public RadioSession4 startTune(int scanMode, Band band) {
      return this.tuneBand(scanMode, band, TuneOptions.DEFAULT);
   }

   @Override
   public RadioSession4 tuneBand(int scanMode, Band band, TuneOptions options) {
      // Anything thrown inside is rethrown unchanged through sneakyThrow, whether checked or not.
      try {
         // Mode 3 is the SWR sweep. It needs identity, explicit receive, verified USB-D, the
         // current frequency inside the requested band, and a tuner that is not mid-tune.
         if (scanMode == 3) {
            QsoLogStore.forRadioModel(RigModel.G90, band);
            if (!HF_BANDS.contains(band)) {
               SpotClient.raiseIo("SWR Sweep is unavailable outside the G90 HF bands.");
               return null;
            }

            this.requireIdentity();
            RadioStatus2 status = this.readState(false);
            Long frequency = status.frequency;
            // A missing or non-positive frequency means the starting point cannot be recorded, so
            // the sweep is refused.
            if (frequency != null && frequency > 0L) {
               // Only an explicit FALSE counts as receive; a null transmitting value falls through
               // to the receive error.
               if (Boolean.FALSE.equals(status.transmitting)) {
                  if (!status.hasNoError() || !"USB-D".equals(status.getDetailText())) {
                     SpotClient.raiseIo("G90 SWR Sweep requires configured USB digital mode.");
                     return null;
                  }

                  if (Band.fromFrequency(frequency) != band) {
                     SpotClient.raiseIo("G90 SWR Sweep band does not contain the operating frequency.");
                     return null;
                  }

                  // The current TX power and tuner state are captured here and handed to the
                  // session together with the status snapshot.
                  int txPower = this.readTxPowerSetting();
                  int tuner = this.getTunerState();
                  if (tuner == 2) {
                     SpotClient.raiseIo("G90 antenna tuner is already tuning.");
                     return null;
                  }

                  TuneRestriction beginResult = TuneRestriction.supported(2, "G90 SWR Sweep at verified RF power 26/255 with fixed external USB-audio drive; G90 built-in tuner forced to verified bypass; main-unit firmware 1.80 or newer");
                  SweepProfile profile = SweepProfile.forUsb(RigModel.G90, band, beginResult, 30L, "G90 built-in tuner forced to verified bypass");
                  return new IcomTuneSession(RigModel.G90, new XieguG90Radio(this), 3, beginResult, status, txPower, tuner, profile, "G90 built-in tuner forced to verified bypass");
               }

               SpotClient.raiseIo("G90 must be in receive before SWR Sweep.");
               return null;
            }

            SpotClient.raiseIo("G90 SWR Sweep cannot snapshot the operating frequency.");
            return null;
         }

         // Modes 1 and 2 use the built-in tuner. Mode 2 also needs options.confirmed, otherwise
         // ConfirmationRequiredException stops it before any session is created.
         if (scanMode == 1 || scanMode == 2) {
            if (band != null && HF_BANDS.contains(band)) {
               RadioStatus2 status = this.readState(false);
               if (Boolean.FALSE.equals(status.transmitting)) {
                  if (!status.hasNoError()) {
                     SpotClient.raiseIoFormatted("G90 is not ready for ", EnumCodes.scanModeLabel(scanMode), ": ", status.verification.reason);
                     return null;
                  }

                  int tuneState = this.getTunerState();
                  if (tuneState == 2) {
                     SpotClient.raiseIo("G90 antenna tuner is already tuning.");
                     return null;
                  }

                  // A null frequency fails this check and ends with the band-mismatch message.
                  if (status.frequency != null && Band.fromFrequency(status.frequency) == band) {
                     if (scanMode == 2 && (options == null || !options.confirmed)) {
                        throw new ConfirmationRequiredException("G90 Auto Tune requires session-scoped operator confirmation that both main and display firmware are version 1.81 or later.");
                     }

                     TuneRestriction takeResult = TuneRestriction.supported(1, "G90 built-in ATU command/state path verified" + (scanMode == 2 ? " with session-scoped firmware 1.81 attestation" : ""));
                     // The session wraps this driver in XieguG90Radio and receives the shared
                     // cache, the status snapshot and the tuner state read above.
                     return new G90TuneSession(new XieguG90Radio(this), this.cache, scanMode, takeResult, status, tuneState);
                  }

                  SpotClient.raiseIo("G90 Tune band does not contain the operating frequency.");
                  return null;
               }

               NetworkGateway.throwIo("G90 must be in receive before ", EnumCodes.scanModeLabel(scanMode), ".");
               return null;
            }

            SpotClient.raiseIo(EnumCodes.scanModeLabel(scanMode) + " is unavailable outside the G90 HF bands.");
            return null;
         }

         // Any other scan mode is not offered by the G90.
         this.rejectSweepMode(scanMode, band);
         return null;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public RadioStatus2 readState(boolean fast) {
      // Reads frequency, mode/data/filter, PTT, split and compression in that order. A failing
      // required read throws, while split and compression only become null.
      this.requireIdentity();
      long freqHz = this.readFrequency("frequency");
      byte[] modeResponse = this.codec.query(38, 0);
      IntTriple mode;
      // A reply from 26 00 of five or more bytes carries the mode, data flag and filter in bytes 2
      // to 4.
      if (modeResponse.length >= 5) {
         mode = new IntTriple(modeResponse[2] & 255, modeResponse[3] & 255, modeResponse[4] & 255);
      } else {
         if (modeResponse.length < 4) {
            SpotClient.raiseIo("Incomplete Xiegu G90 VFO mode/data state response: " + CivProtocol.toHex(modeResponse));
            return null;
         }

         // For a 4-byte reply the mode comes from byte 1 of a 04 reply, the data flag from byte 2
         // of the 26 00 reply, and filter 1 is assumed.
         byte[] filterResponse = this.codec.query(4);
         checkLength(2, "VFO mode", filterResponse);
         mode = new IntTriple(filterResponse[1] & 255, modeResponse[2] & 255, 1);
      }

      byte[] pttResponse = this.codec.query(28, 0);
      checkLength(3, "boolean state", pttResponse);
      // Any non-zero byte after 1C 00 counts as transmitting.
      boolean tx = (pttResponse[2] & 255) != 0;
      Boolean split = this.queryBooleanStateOrNull(15);
      Boolean compression = this.queryBooleanStateOrNull(22, 68);
      // With fast true the S-meter (15 02) is read; otherwise sMeter stays null.
      Integer sMeter = fast ? this.readLevel(2, "S-meter") : null;
      // Mode byte 1 with data flag 1 is USB-D, and with any other flag USB; other mode bytes show
      // as hex, so 3 gives "CI-V 03".
      String modeName = mode.first == 1 ? (mode.second == 1 ? "USB-D" : "USB") : String.format(Locale.US, "CI-V %02X", mode.first);
      int filter = mode.third;
      // Only the first problem is reported, checked in this order: TX, split, compression, not
      // USB, data off, filter other than 1. A null split or compression does not block.
      String blocker = tx ? "radio unexpectedly in TX" : (Boolean.TRUE.equals(split) ? "split is enabled" : (Boolean.TRUE.equals(compression) ? "speech compression is enabled" : (mode.first != 1 ? "radio is not in USB mode" : (mode.second != 1 ? "radio digital mode is not enabled" : (filter != 1 ? "radio is not using digital filter group 1" : "none")))));
      Locale locale = Locale.US;
      Object[] args = new Object[7];
      args[0] = freqHz;
      args[1] = modeName;
      args[2] = mode.second;
      args[3] = filter;
      Object splitFlag;
      if (split == null) {
         splitFlag = "NA";
      } else if (split) {
         splitFlag = "1";
      } else {
         splitFlag = "0";
      }

      args[4] = splitFlag;
      args[5] = compression != null ? (compression ? "1" : "0") : "NA";
      args[6] = tx ? 1 : 0;
      // IF pads the frequency to eleven digits, so 14074000 becomes IF00014074000; RIT and XIT are
      // always written as NA.
      String blob = String.format(locale, "XIEGU-G90;IF%011d;MODE%s;DATA%d;FILTER%d;SPLIT%s;RITNA;XITNA;COMP%s;TQ%d;", args);
      // A note is appended for each readback that came back null.
      String detail = "G90 main firmware 1.80+ required; 1.81 recommended; DigiRig ACC audio levels are adjusted manually; keep displayed digital ALC at or below 50"
            + (split == null ? "; split readback unavailable" : "")
            + (compression == null ? "; compression readback unavailable" : "");
      return new RadioStatus2(blob, freqHz, RigModel.G90, String.format(locale, "main FW 1.80+ \u00b7 CI-V %02X", this.address), tx, null, new RadioStatusLine(modeName, mode.second, filter, sMeter), new AdifMode(6, blocker, detail));
   }

   /**
    * A query failure or a short reply (checkLength throws an IOException) yields null instead of
    * failing. Otherwise byte command.length is the flag: byte 1 for 0F, byte 2 for 16 44.
    */
   private Boolean queryBooleanStateOrNull(int... command) {
      try {
         // the called helpers throw IOException without declaring it
         if (false) {
            throw (IOException) null;
         }
         byte[] response = this.codec.query(command);
         checkLength(command.length + 1, "boolean state", response);
         return (response[command.length] & 255) != 0;
      } catch (IOException e) {
         return null;
      }
   }

   @Override
   public MeterReadings readRadioSnapshot() {
      Double swr = null;
      Double powerPercent = 0.0;
      // Identity is still required, but each meter read below is tried on its own and left null if
      // it fails, so one unanswered query does not lose the others.
      this.requireIdentity();
      Boolean tuner = null;

      // the called helpers throw IOException without declaring it
      try {
         if (false) {
            throw (IOException) null;
         }
         byte[] state = this.codec.query(28, 0);
         checkLength(3, "boolean state", state);
         // Reads the same 1C 00 flag that readState treats as transmit.
         tuner = (state[2] & 255) != 0;
      } catch (IOException e) {
      }

      Integer rawPower = null;

      try {
         if (false) {
            throw (IOException) null;
         }
         rawPower = this.readLevel(17, "power");
      } catch (IOException e) {
      }

      Integer rawSwr = null;

      try {
         if (false) {
            throw (IOException) null;
         }
         rawSwr = this.readLevel(18, "SWR");
      } catch (IOException e) {
      }

      Integer rawAlc = null;

      try {
         if (false) {
            throw (IOException) null;
         }
         rawAlc = this.readLevel(19, "ALC");
      } catch (IOException e) {
      }

      Integer txSetting = null;

      try {
         if (false) {
            throw (IOException) null;
         }
         txSetting = this.readTxPowerSetting();
      } catch (IOException e) {
      }

      // Raw ALC of 120 or more clamps to 100%, raw 60 gives 50%, and a missing reading gives 0.
      Double alcPercent = rawAlc == null ? 0.0 : Math.min(100.0, rawAlc.intValue() * 100.0 / 120.0);
      double maxWatts = 20.0;
      // PSET is clamped to 0..255 and scaled to a 20 W full scale: 128 gives about 10.04 W, and a
      // missing value gives 0.
      double configuredWatts = (txSetting == null ? 0 : Math.max(0, Math.min(255, txSetting))) * maxWatts / 255.0;
      Double watts;
      String source;
      // The power source is chosen in this order: live meter, then a positive PSET, then ALC,
      // otherwise NONE. Live raw 106 gives 106*100/213 ≈ 49.8%, so with PSET 128 the estimate is
      // about 5.0 W.
      if (rawPower != null) {
         powerPercent = Math.min(100.0, rawPower.intValue() * 100.0 / 213.0);
         watts = configuredWatts * powerPercent / 100.0;
         source = "LIVE";
      } else if (txSetting != null && txSetting > 0) {
         powerPercent = Math.min(100.0, txSetting.intValue() * 100.0 / 255.0);
         watts = configuredWatts;
         source = "PSET";
      } else if (rawAlc != null) {
         powerPercent = alcPercent;
         // Here configuredWatts is 0, so 20 W is scaled by the ALC percentage; raw ALC 60 gives 10
         // W.
         watts = Math.max(configuredWatts, 20.0) * alcPercent / 100.0;
         source = "ALC";
      } else {
         // With no readings powerPercent is still 0.0, so watts is 0.
         watts = powerPercent;
         source = "NONE";
      }

      // piecewise mapping of the raw SWR meter reading to an SWR ratio
      if (rawSwr != null) {
         // The reading is clamped to 0..255. The segments meet at 48→1.5, 80→2.0 and 120→3.0, so
         // 64 gives 1.75 and 180 gives 4.5; 240 and above read as infinite.
         int value = Math.max(0, Math.min(255, rawSwr));
         if (value >= 240) {
            swr = Double.POSITIVE_INFINITY;
         } else if (value <= 48) {
            swr = 1.0 + 0.5 * value / 48.0;
         } else if (value <= 80) {
            swr = 1.5 + 0.5 * (value - 48) / 32.0;
         } else if (value <= 120) {
            swr = 2.0 + 1.0 * (value - 80) / 40.0;
         } else {
            swr = 3.0 + 3.0 * (value - 120) / 120.0;
         }
      }

      // Each field prints NA for a failed reading, and POFB names the source of the power figure.
      String summary = "XIEGU-G90;TQ" + (tuner == null ? "NA" : (tuner ? "1" : "0")) + ";PO" + (rawPower == null ? "NA" : rawPower) + ";PSET" + (txSetting == null ? "NA" : txSetting) + ";POFB" + source + ";SWR" + (rawSwr == null ? "NA" : rawSwr) + ";ALC" + (rawAlc == null ? "NA" : rawAlc) + ";";
      return new MeterReadings(watts, powerPercent, swr, tuner, null, alcPercent, summary);
   }

   @Override
   public String verifyRxState() {
      try {
         this.requireIdentity();
         int[] cmd = new int[]{28, 0};
         IOException lastError = null;
         // There are always three attempts. Only an IOException causes a retry; other throwables
         // propagate at once.
         int attempts = Math.max(1, 3);

         for(int i = 0; i < attempts; ++i) {
            try {
               // sendVerifiedCommand throws IOException without declaring it
               if (false) {
                  throw (IOException) null;
               }
               this.sendVerifiedCommand(cmd, false, "CAT receive", new SpotClient(28));
               return "Xiegu G90 CAT RX state verified";
            } catch (IOException e) {
               lastError = e;
            }
         }

         // After the last attempt, the final error is both quoted in the message and chained as
         // the cause.
         throw new IOException("Xiegu G90 could not verify CAT receive after " + attempts + " attempt(s): " + (lastError == null ? "unknown failure" : lastError.getMessage()), lastError);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public String transmit(FrameCallback callback) {
      this.requireIdentity();
      // With expectedState true, 1C 00 01 is sent and byte 2 of the 1C 00 readback must be
      // non-zero.
      this.sendVerifiedCommand(new int[]{28, 0}, true, "CAT transmit", callback);
      return "Xiegu G90 CAT TX state verified";
   }

   @Override
   public String startTx() {
      this.transmit(new SpotClient(28));
      return "Xiegu G90 CAT TX state verified";
   }

   @Override
   public String setFrequency(long freq_hz) {
      this.requireIdentity();
      if (this.useForegroundVfo == null) {
         this.detectFrequencyMode();
      }

      byte[] bcd = CivProtocol.frequencyToBcd(freq_hz);
      // The foreground form is 25 00 followed by the BCD bytes and the legacy form is 05 followed
      // by them, so the array is two or one bytes longer than bcd.
      int[] command = new int[(this.useForegroundVfo ? 2 : 1) + bcd.length];
      command[0] = this.useForegroundVfo ? 37 : 5;
      int offset = 1;
      if (this.useForegroundVfo) {
         command[1] = 0;
         offset = 2;
      }

      for(int i = 0; i < bcd.length; ++i) {
         command[offset + i] = bcd[i] & 255;
      }

      this.codec.sendNoReply(command);
      // The readback must match exactly; any difference, even 1 Hz, raises an IOException.
      long actualFreqHz = this.readFrequency("frequency confirmation");
      if (actualFreqHz == freq_hz) {
         return "Xiegu G90 frequency confirmed at " + actualFreqHz + " Hz";
      } else {
         SpotClient.raiseIo("Xiegu G90 frequency confirmation failed: requested " + freq_hz + " Hz, received " + actualFreqHz + " Hz.");
         return null;
      }
   }

   /**
    * The receive frequency, after CAT receive is confirmed; the G90 runs simplex, so receive and
    * transmit share it.
    */
   public SpotSupport readFrequencyState() {
      this.verifyRxState();
      RadioStatus2 state = this.readState(false);
      // Only an explicit FALSE counts as receive; null is unverified.
      if (!Boolean.FALSE.equals(state.transmitting)) {
         SpotClient.raiseIo("Xiegu G90 receive state was not verified.");
         return null;
      }
      Long frequency = state.frequency;
      if (frequency == null || frequency <= 0L) {
         SpotClient.raiseIo("Xiegu G90 receive state was verified but frequency readback is unavailable.");
         return null;
      }
      return new SpotSupport(frequency, frequency);
   }

   /** setFrequency throws unless the radio confirms the exact frequency, so both halves match it. */
   public SpotSupport seekTo(long freq_hz) {
      this.setFrequency(freq_hz);
      return new SpotSupport(freq_hz, freq_hz);
   }

   public void requireIdentity() {
      if (!this.identityVerified) {
         SpotClient.raiseIo("G90 identity must be verified with Xiegu command 1D 19; main-unit firmware 1.80 or newer is required.");
      }
   }

   public long readFrequency(String label) {
      if (this.useForegroundVfo == null) {
         this.detectFrequencyMode();
      }

      byte[] response;
      if (this.useForegroundVfo) {
         response = this.codec.query(37, 0);
         checkLength(7, label, response);
         int vfo = response[1] & 255;
         // In foreground mode, a reply naming any VFO other than 00 is rejected instead of parsed.
         if (vfo != 0) {
            SpotClient.raiseIo(String.format(Locale.US, "Xiegu G90 %s returned VFO index %02X instead of foreground VFO 00.", label, vfo));
            return 0L;
         }

         // The BCD frequency starts at byte 2, after the command and VFO bytes; legacy replies
         // start it at byte 1.
         return CivProtocol.readFrequency(2, response);
      } else {
         response = this.codec.query(3);
         checkLength(6, label, response);
         return CivProtocol.readFrequency(1, response);
      }
   }

   /**
    * Probes 25 00 first, accepting it only if the reply is long enough, names VFO 00 and parses.
    * Any IOException there falls back to the legacy 03 probe. The first success is cached in
    * useForegroundVfo, so later callers skip probing.
    */
   public void detectFrequencyMode() {
      try {
         IOException bcdFailure;
         byte[] response;
         try {
            response = this.codec.query(37, 0);
            checkLength(7, "foreground VFO frequency", response);
            int vfo = response[1] & 255;
            if (vfo != 0) {
               throw new IOException(String.format(Locale.US, "Xiegu G90 returned VFO index %02X instead of foreground VFO 00.", vfo));
            }

            CivProtocol.readFrequency(2, response);
            this.useForegroundVfo = true;
            return;
         } catch (IOException e) {
            bcdFailure = e;
         }

         try {
            // the called helpers throw IOException without declaring it
            if (false) {
               throw (IOException) null;
            }
            response = this.codec.query(3);
            checkLength(6, "legacy frequency", response);
            CivProtocol.readFrequency(1, response);
            this.useForegroundVfo = false;
         } catch (IOException legacyFailure) {
            // When both probes fail, the error quotes both messages, chains the legacy failure as
            // the cause and attaches the 25 00 failure as suppressed.
            IOException failure = new IOException("Xiegu G90 did not return frequency using 25 00 or legacy 03. 25 00 failure: " + bcdFailure.getMessage() + "; 03 failure: " + legacyFailure.getMessage(), legacyFailure);
            failure.addSuppressed(bcdFailure);
            throw failure;
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public int getTunerState() {
      int[] cmd = new int[]{28, 1};
      byte[] response = this.codec.query(cmd);
      checkLength(3, "antenna tuner state", response);
      int state = response[2] & 255;
      // Only 0, 1 and 2 are accepted; elsewhere in this class, 2 is treated as tuning in progress.
      if (state >= 0 && state <= 2) {
         return state;
      } else {
         SpotClient.raiseIo(BaseRecord.concatWithInt(state, "Xiegu G90 returned invalid antenna tuner state "));
         return 0;
      }
   }

   public int setTunerEnabled(boolean enabled) {
      // The command carries the wanted state, then getTunerState must read back 1 for enabled or 0
      // for bypass, so a reply of 2 also fails.
      int[] cmd = new int[]{28, 1, enabled ? 1 : 0};
      try {
         this.codec.sendNoReply(cmd);
         int state = this.getTunerState();
         if (state != (enabled ? 1 : 0)) {
            throw new IOException("Xiegu G90 did not verify antenna tuner " + (enabled ? "enabled" : "bypassed") + ".");
         } else {
            return state;
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public int readLevel(int subCommand, String label) {
      try {
         // Reads 15 xx and decodes BCD from byte 2; values above 255 are rejected rather than
         // clamped.
         byte[] response = this.codec.query(21, subCommand);
         checkLength(4, label, response);
         int value = CivProtocol.readBcdValue(2, response);
         if (value >= 0 && value <= 255) {
            return value;
         } else {
            throw new IOException("Xiegu G90 returned invalid " + label + " value " + value);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public int readTxPowerSetting() {
      // Reads 14 0A with the same BCD decoding and 0..255 range as readLevel.
      int[] cmd = new int[]{20, 10};
      byte[] response = this.codec.query(cmd);
      checkLength(4, "TX power setting", response);
      int value = CivProtocol.readBcdValue(2, response);
      if (value >= 0 && value <= 255) {
         return value;
      } else {
         SpotClient.raiseIo(BaseRecord.concatWithInt(value, "Xiegu G90 returned invalid TX power setting value "));
         return 0;
      }
   }

   /**
    * The expected state is appended as one extra byte and written, then the bare command is
    * queried and byte command.length is compared. For {28,0} with false, 1C 00 00 is sent and byte
    * 2 of the 1C 00 reply must be zero.
    */
   public void sendVerifiedCommand(int[] command, boolean expectedState, String label, FrameCallback callback) {
      try {
         int[] withState = Arrays.copyOf(command, command.length + 1);
         withState[withState.length - 1] = expectedState ? 1 : 0;
         byte[] expected = CivProtocol.toBytes(withState);
         byte[] noReply = new byte[0];
         // The write goes through exchangeXiegu with an empty reply pattern, and the callback is
         // passed only to this write, not to the readback.
         this.codec.exchangeXiegu(expected, noReply, true, callback);

         byte[] response;
         try {
            // query throws IOException without declaring it
            if (false) {
               throw (IOException) null;
            }
            response = this.codec.query(command);
         } catch (IOException e) {
            String prefix = "Xiegu G90 could not verify " + label + ": ";
            throw new IOException(prefix + e.getMessage(), e);
         }

         checkLength(command.length + 1, label, response);
         boolean actual = (response[command.length] & 255) != 0;
         if (actual != expectedState) {
            SpotClient.raiseIo("Xiegu G90 did not verify " + label + ".");
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The IOException escapes undeclared, so callers that catch IOException, such as
    * queryBooleanStateOrNull, also catch short replies.
    */
   public static void checkLength(int minimum, String label, byte[] response) {
      try {
         if (response.length < minimum) {
            throw new IOException("Incomplete Xiegu G90 " + label + " response: " + CivProtocol.toHex(response));
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The generic cast is not checked at runtime, so the original throwable propagates
      // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(...).
      throw (T) thrown;
   }

   static {
      // Fixed list returned for every frequency by getBandsForFrequency.
      HF_BANDS = Arrays.asList(Band.B160, Band.B80, Band.B60, Band.B40, Band.B30, Band.B20, Band.B17, Band.B15, Band.B12, Band.B10);
   }
}
