/*
 * Configures and checks a QDX transceiver over ASCII CAT commands, and reads its status back. The
 * receiver field layout depends on the reported mode: the current layout keeps VOX and the
 * thresholds in Q3/Q4/Q5, and the legacy layout keeps them in Q4/Q5/Q6. Each status read goes
 * through parseStatus and then assessed, which reduces the parsed fields to one blocking problem
 * and a list of warnings. initialize, setFrequency and the transmit methods write commands with
 * short pauses between them. They then confirm the radio's state by reading it back, and throw an
 * IOException when the radio does not confirm it.
 */
package app.belleto.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/// QRPLabs QDX command profile: VFO A receive audio, USB RX, VOX off, IQ off,
/// and QSK thresholds Q4=40 rise and Q5=30 fall
final class QdxRadioController extends QrpLabsRadioController {
  /// Bands of the low-band QDX variant
  private static final List<RadioBand> LOW_BANDS = Arrays.asList(
      RadioBand.B80,
      RadioBand.B60,
      RadioBand.B40,
      RadioBand.B30,
      RadioBand.B20);

  /// Bands of the high-band QDX variant
  private static final List<RadioBand> HIGH_BANDS = Arrays.asList(
      RadioBand.B20,
      RadioBand.B17,
      RadioBand.B15,
      RadioBand.B12,
      RadioBand.B10);

  /**
   * The union of both variants, returned when the band cannot be placed in only one of them.
   */
  private static final List<RadioBand> ALL_QDX_BANDS = Arrays.asList(
      RadioBand.B80,
      RadioBand.B60,
      RadioBand.B40,
      RadioBand.B30,
      RadioBand.B20,
      RadioBand.B17,
      RadioBand.B15,
      RadioBand.B12,
      RadioBand.B10);

  QdxRadioController(AsciiRadioControlTransport port) {
    super(port);
  }

  @Override
  public RadioModel model() {
    return RadioModel.QDX;
  }

  @Override
  public RadioCapabilities capabilities() {
    return RadioCapabilities.forModel(model());
  }

  @Override
  public RadioStatus readIdentityAndStatus() throws IOException {
    // The identity comes from its own VN query and is assessed on its own, then attached to a full
    // operating-status read.
    String vn = port.transactForReplies("VN;", 800, "VN");
    RadioStatus identity = assessed(parseStatus(vn));
    return readOperatingStatus(true).withIdentity(identity);
  }

  @Override
  public RadioStatus readOperatingStatus(boolean includeReceiverHealth)
      throws IOException {
    // One request carries every status query, and the reply prefixes listed after the timeout
    // match those queries one for one.
    String status = port.transactForReplies(
        "IF;TQ;FW;Q1;Q3;Q4;Q5;Q6;Q9;AG;", 800,
        "IF", "TQ", "FW", "Q1", "Q3", "Q4", "Q5", "Q6", "Q9", "AG");
    return assessed(parseStatus(status));
  }

  @Override
  public String initialize(RadioStatus current) throws IOException {
    // A null status, or any mode other than "3", selects the current field layout. Only mode "3"
    // selects legacy numbering, so a radio reporting mode 3 gets Q40, Q5=40 and Q6=30.
    boolean qdxPlus = current == null || !"3".equals(current.mode());
    port.writeAscii("RX;");
    sleepQuietly(40);
    port.writeAscii("FR0;FT0;SP0;RT0;");
    sleepQuietly(60);
    /// Select USB and keep VOX disabled
    port.writeAscii("MD2;Q10;" + (qdxPlus ? "Q30;" : "Q40;"));
    sleepQuietly(60);
    // The values 40 and 30 are the exact figures configurationWarnings expects for rise and fall,
    // so any other value would be reported as unverified.
    setPercent(port, qdxPlus ? "Q4" : "Q5", 40);
    sleepQuietly(40);
    setPercent(port, qdxPlus ? "Q5" : "Q6", 30);
    sleepQuietly(80);
    // If the IQ check throws, the method exits before the final RX and drain.
    configureAndVerifyReceiverAudio();
    port.writeAscii("RX;");
    // Draining after the last write keeps replies to these unverified writes from being read as
    // answers by the next transaction.
    port.drainInput();
    return qdxPlus
        ? "QDX current profile: RX, VFO A, simplex, RIT off, USB, VOX off, Q4=40 rise, Q5=30 fall, IQ off, per-band RX audio gain preserved"
        : "QDX legacy profile: RX, VFO A, simplex, RIT off, USB, VOX off, Q5=40 rise, Q6=30 fall, IQ off, per-band RX audio gain preserved";
  }

  @Override
  /// Applies the requested frequency using the generic QRPLabs verifier and
  /// then reapplies the QDX IQ safety setting
  public String setFrequency(long frequencyHz) throws IOException {
    String message = super.setFrequency(frequencyHz);
    // The frequency change has already been applied when this runs, so an IQ failure throws even
    // though the new frequency is set.
    configureAndVerifyReceiverAudio();
    return message + "\nQDX RX audio confirmed: IQ off, per-band gain preserved";
  }

  @Override
  public String beginTransmit() throws IOException {
    String reply = port.transactForValue(
        "TX;TQ;", "TQ", "1", 500);
    if (!AsciiRadioControlTransport.hasReplyValue(reply, "TQ", "1")) {
      // RX is sent before throwing so that a failed confirmation does not leave the radio
      // transmitting.
      port.writeAscii("RX;");
      throw new IOException("QDX TX state was not confirmed (" + reply + ")");
    }
    return "QDX TX state verified";
  }

  @Override
  public String endTransmit() throws IOException {
    // There is no retry: a single reply other than TQ0 within 500 ms makes the call fail.
    String reply = port.transactForValue("RX;TQ;", "TQ", "0", 500);
    if (!AsciiRadioControlTransport.hasReplyValue(reply, "TQ", "0")) {
      throw new IOException("QDX RX state was not confirmed (" + reply + ")");
    }
    return "QDX RX state verified";
  }

  @Override
  public RadioTxTelemetry readTransmitTelemetry() throws IOException {
    String reply = port.transactForReplies("TQ;", 500, "TQ");
    /// Only the TX state is read; power and SWR remain unavailable
    return new RadioTxTelemetry(
        null, null, CatClient.parseTransmitState(reply), reply);
  }

  @Override
  List<RadioBand> modelBands(long frequencyHz) {
    RadioBand current = RadioBand.fromFrequency(frequencyHz);
    // B20 belongs to both variants, so it cannot show which one is connected, and the full list is
    // returned.
    if (current == null || current == RadioBand.B20) {
      return ALL_QDX_BANDS;
    }
    // For example, a frequency in B40 matches only LOW_BANDS and gets that five-band list.
    if (LOW_BANDS.contains(current)) {
      return LOW_BANDS;
    }
    if (HIGH_BANDS.contains(current)) {
      return HIGH_BANDS;
    }
    return ALL_QDX_BANDS;
  }

  /**
   * Bundles the parsed status with its single blocking problem and its comma-joined warnings.
   */
  private RadioStatus assessed(CatClient.Status parsed) {
    return adapt(parsed, operationalProblem(parsed),
        configurationWarnings(parsed));
  }

  /// In mode 2 the VOX and threshold fields are Q3/Q4/Q5, otherwise
  /// Q4/Q5/Q6. QDX reports no receiver meters or CAT timeout fields
  private CatClient.Status parseStatus(String reply) {
    String raw = reply == null ? "" : reply;
    CatClient.ParsedIf fields = CatClient.parseIf(raw);
    // The layout is taken from the reply itself, and only mode "2" selects the current Q3/Q4/Q5
    // fields.
    boolean qdxPlus = "2".equals(fields.mode);
    return new CatClient.Status(
        raw, fields.frequencyHz, RadioModel.QDX,
        CatClient.parseReplyValue(raw, "VN"), fields.transmitting,
        fields.ritHz, fields.ritEnabled, fields.xitEnabled, fields.split,
        fields.mode, fields.rxVfo, CatClient.parseIntegerReply(raw, "FW"),
        CatClient.parseIntegerReply(raw, "Q1"),
        CatClient.parseBooleanDigit(raw, qdxPlus ? "Q3" : "Q4"),
        CatClient.parseIntegerReply(raw, qdxPlus ? "Q4" : "Q5"),
        CatClient.parseIntegerReply(raw, qdxPlus ? "Q5" : "Q6"),
        null, null, null, null, null, null, "");
  }

  /**
   * Checks run in a fixed order, and the first failing check is the only one returned; "none"
   * means no check failed.
   */
  private String operationalProblem(CatClient.Status current) {
    Integer iqMode = CatClient.parseIntegerReply(current.rawReply, "Q9");
    if (Boolean.TRUE.equals(current.transmitting)) {
      return "radio unexpectedly in TX";
    }
    if (Boolean.TRUE.equals(current.split)) {
      return "split is enabled";
    }
    // An empty VFO or mode means the radio did not report it; these are left to
    // configurationWarnings rather than treated as problems.
    if (!current.rxVfo.isEmpty() && !"0".equals(current.rxVfo)) {
      return "VFO A is not selected";
    }
    if (!current.mode.isEmpty()
        && !"2".equals(current.mode) && !"3".equals(current.mode)) {
      return "radio mode is " + current.mode + ", expected 2 or 3";
    }
    if (current.sideband != null && current.sideband != 0) {
      return "USB sideband is not selected";
    }
    if (Boolean.TRUE.equals(current.voxEnabled)) {
      return "VOX is enabled";
    }
    // A reported width under 3000 Hz, for example 2700, counts as a narrow mode and blocks
    // operation.
    if (current.filterWidthHz != null && current.filterWidthHz < 3000) {
      return "radio is not in digital-width mode";
    }
    // Unlike the other fields, a missing Q9 is a blocking problem rather than a warning.
    if (iqMode == null) {
      return "QDX IQ mode is not reported";
    }
    if (iqMode != 0) {
      return "QDX IQ mode is enabled";
    }
    return "none";
  }

  /**
   * Collects every unreported or unexpected setting in check order, rather than stopping at the
   * first one.
   */
  private String configurationWarnings(CatClient.Status current) {
    List<String> warnings = new ArrayList<>();

    if (current.transmitting == null) {
      warnings.add("RX state not reported");
    }
    if (current.split == null) {
      warnings.add("split not reported");
    }
    if (current.ritEnabled == null) {
      warnings.add("RIT not reported");
    } else if (current.ritEnabled) {
      warnings.add("RIT remains on");
    }
    if (current.xitEnabled == null) {
      warnings.add("XIT not reported");
    } else if (current.xitEnabled) {
      warnings.add("XIT remains on");
    }
    if (current.rxVfo.isEmpty()) {
      warnings.add("VFO not reported");
    }
    if (current.mode.isEmpty()) {
      warnings.add("mode not reported");
    }
    if (current.filterWidthHz == null) {
      warnings.add("filter not reported");
    }
    if (current.sideband == null) {
      warnings.add("sideband not reported");
    }
    if (current.voxEnabled == null) {
      warnings.add("VOX not reported");
    }
    // The thresholds must equal 40 and 30 exactly; for example, a rise of 41 is reported as
    // unverified.
    if (current.riseThreshold == null || current.riseThreshold != 40) {
      warnings.add("rise threshold unverified");
    }
    if (current.fallThreshold == null || current.fallThreshold != 30) {
      warnings.add("fall threshold unverified");
    }
    /// Per-band RX audio gain is only checked, never changed
    Integer audioGain = CatClient.parseIntegerReply(current.rawReply, "AG");
    if (audioGain == null) {
      warnings.add("per-band RX audio gain not reported");
    } else if (audioGain < 0 || audioGain > 99) {
      warnings.add("per-band RX audio gain is invalid");
    }
    return warnings.isEmpty() ? "none" : String.join(", ", warnings);
  }

  /// Turns QDX IQ mode off with `Q90` and reads it back. Throws rather than
  /// reporting success when the IQ state is not confirmed
  private void configureAndVerifyReceiverAudio() throws IOException {
    port.writeAscii("Q90;");
    sleepQuietly(80);
    String qs = port.transactForReplies("Q9;", 800, "Q9");
    Integer iqMode = CatClient.parseIntegerReply(qs, "Q9");
    // A missing Q9 reply fails the same way as a non-zero IQ mode.
    if (iqMode == null || iqMode != 0) {
      throw new IOException("QDX did not confirm normal demodulated RX audio: "
          + (qs == null ? "" : qs));
    }
  }

}
