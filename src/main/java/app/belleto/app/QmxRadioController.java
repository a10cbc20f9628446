/*
 * Configures and checks a QMX transceiver over ASCII CAT commands, reads its status and transmit
 * meters, finds its configured bands, and enters and leaves SWR Tune. Status reads are parsed by
 * parseStatus and then reduced by assessed to one blocking problem and a list of warnings;
 * commonWarnings supplies the checks that are not specific to the QMX. Commands are written with
 * short pauses between them, and state changes are confirmed by reading TQ, IF or MD replies. When
 * confirmation fails, the methods send RX with the SS0 source before they throw.
 */
package app.belleto.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/// QRPLabs QMX command profile: VFO A digital audio, USB TX, VOX off,
/// Q4=40 rise, Q5=30 fall, and SWR Tune through `MD8`/`MD0`.
final class QmxRadioController extends QrpLabsRadioController {
  QmxRadioController(AsciiRadioControlTransport port) {
    super(port);
  }

  @Override
  public RadioModel model() {
    return RadioModel.QMX;
  }

  @Override
  public RadioCapabilities capabilities() {
    return RadioCapabilities.forModel(model());
  }

  @Override
  public RadioStatus readIdentityAndStatus() throws IOException {
    String vn = port.transactForReplies("VN;", 800, "VN");
    RadioStatus identity = assessed(parseStatus(vn));
    return readOperatingStatus(true).withIdentity(identity);
  }

  @Override
  public RadioStatus readOperatingStatus(boolean includeReceiverHealth)
      throws IOException {
    // These queries are always sent; the receiver-health queries are added only on request.
    StringBuilder request = new StringBuilder("IF;TQ;FW;Q1;Q3;Q4;Q5;SS;QB;QC;");
    List<String> expected = new ArrayList<>();
    addExpected(
        expected, "IF", "TQ", "FW", "Q1", "Q3", "Q4", "Q5",
        "SS", "QB", "QC");
    if (includeReceiverHealth) {
      /// Receiver health adds the meter, gain and LC replies
      request.append("SM;SA;RG;LC;");
      addExpected(expected, "SM", "SA", "RG", "LC");
    }
    // The longer request with receiver health gets 1500 ms instead of 800 ms to collect its four
    // extra replies.
    String status = port.transactForReplies(
        request.toString(), includeReceiverHealth ? 1500 : 800,
        expected.toArray(new String[0]));
    return assessed(parseStatus(status));
  }

  @Override
  public String initialize(RadioStatus current) throws IOException {
    port.writeAscii("RX;");
    sleepQuietly(40);
    /// VFO A, simplex, RIT off
    port.writeAscii("FR0;FT0;SP0;RT0;");
    sleepQuietly(60);
    /// Clear RIT, select Digi/USB and keep VOX off
    port.writeAscii("RC;MD6;Q10;Q30;");
    sleepQuietly(60);
    /// QSK rise and fall thresholds
    setPercent(port, "Q4", 40);
    sleepQuietly(40);
    setPercent(port, "Q5", 30);
    sleepQuietly(40);
    /// USB TX source
    port.writeAscii("SS0;");
    sleepQuietly(40);
    /// Enable the CAT timeout and set it to 20 seconds
    port.writeAscii("QB1;QC20;");
    sleepQuietly(80);
    port.writeAscii("RX;");
    // Draining after the last write keeps replies to these unverified writes from being read as
    // answers by the next transaction.
    port.drainInput();
    return "QMX explicit state: RX, VFO A, simplex, RIT off/zero, Digi/USB, VOX off, Q4=40 rise, Q5=30 fall, CAT timeout=20s";
  }

  @Override
  public String beginTransmit() throws IOException {
    String reply = port.transactForValue("TX;TQ;", "TQ", "1", 500);
    if (!AsciiRadioControlTransport.hasReplyValue(reply, "TQ", "1")) {
      // The USB TX source is restored together with RX, so a failed key-up leaves the radio in the
      // same state as endTransmit does.
      port.writeAscii("RX;SS0;");
      throw new IOException("QMX TX state was not confirmed (" + reply + ")");
    }
    return "QMX TX state verified";
  }

  @Override
  public String endTransmit() throws IOException {
    // RX and SS0 are sent together with the TQ query, and only a TQ0 reply within 500 ms counts as
    // success.
    String reply = port.transactForValue("RX;SS0;TQ;", "TQ", "0", 500);
    if (!AsciiRadioControlTransport.hasReplyValue(reply, "TQ", "0")) {
      throw new IOException("QMX RX state was not confirmed (" + reply + ")");
    }
    return "QMX RX state verified";
  }

  @Override
  public RadioTxTelemetry readTransmitTelemetry() throws IOException {
    String reply = port.transactForReplies("TQ;PC;SW;", 500, "TQ", "PC", "SW");
    CatClient.TxMeters meters = CatClient.parseTxMeters(reply);
    /// Power and SWR come from the PC and SW replies
    return new RadioTxTelemetry(
        meters.powerWatts, meters.swr, CatClient.parseTransmitState(reply),
        reply);
  }

  @Override
  List<RadioBand> modelBands(long frequencyHz) throws IOException {
    // The LinkedHashSet drops bands named in more than one slot and keeps slot order.
    Set<RadioBand> bands = new LinkedHashSet<>();
    StringBuilder request = new StringBuilder();
    // One MM query per slot, for slots 0 to 15.
    for (int slot = 0; slot < 16; slot++) {
      request.append("MMBand config.|Band name (m)[").append(slot).append("];");
    }
    /// Wait for all sixteen semicolon-terminated band-name replies
    String reply = port.transact(request.toString(), 16, 3000);
    int index = 0;
    // Walks the reply from one "MM" to the following semicolon. For "MMa;MMb;", the text after
    // each MM (a, then b) is parsed, and the scan resumes after each semicolon. An unterminated
    // tail ends the scan.
    while (index < reply.length()) {
      int mm = reply.indexOf("MM", index);
      if (mm < 0) {
        break;
      }
      int semicolon = reply.indexOf(';', mm);
      if (semicolon < 0) {
        break;
      }
      RadioBand band = CatClient.parseBandReply(reply.substring(mm + 2, semicolon));
      // Names that parseBandReply does not recognise are skipped rather than failing the
      // discovery.
      if (band != null) {
        bands.add(band);
      }
      index = semicolon + 1;
    }

    /// If no band could be discovered, fall back to the band of the
    /// current frequency
    RadioBand current = RadioBand.fromFrequency(frequencyHz);
    // If nothing was discovered and the frequency maps to no band either, an empty list is
    // returned.
    if (bands.isEmpty() && current != null) {
      bands.add(current);
    }
    return new ArrayList<>(bands);
  }

  @Override
  public String enterSwrTune(String firmwareReply) throws IOException {
    // Only a version known to be too old stops the attempt; an unreadable version (null) still
    // goes ahead.
    Boolean supported = QmxSwrTuneCapability.supported(firmwareReply);
    if (Boolean.FALSE.equals(supported)) {
      // With a FALSE result, failureMessage returns the upgrade text and ignores the "MD6;" mode
      // argument.
      throw new IOException(QmxSwrTuneCapability.failureMessage(firmwareReply, "MD6;"));
    }
    // Input is drained before MD8 so that an earlier stale reply cannot be parsed as the tune
    // state.
    port.drainInput();
    port.writeAscii("MD8;");
    String lastModeReply = "";
    // This initial value is always replaced, because the loop below runs at least once.
    QmxSwrTuneState state = QmxSwrTuneState.parse(lastModeReply);
    /// Poll with growing delays until the tune state is confirmed
    for (long delay : new long[]{150, 250, 400}) {
      sleepQuietly(delay);
      lastModeReply = port.transactForReplies(
          "MD;TQ;PC;SW;", 800, "MD", "TQ", "PC", "SW");
      state = QmxSwrTuneState.parse(lastModeReply);
      if (state.confirmed()) {
        return state.summary();
      }
    }
    // Leaving tune mode, returning to RX and restoring SS0 happen before the throw, so a failed
    // attempt does not keep the carrier up.
    port.writeAscii("MD0;RX;SS0;");
    throw new IOException(QmxSwrTuneCapability.failureMessage(
        firmwareReply, state.summary()));
  }

  @Override
  public String exitSwrTune() throws IOException {
    port.drainInput();
    /// Leave tune mode, then repeat RX until TQ or IF confirms receive
    port.writeAscii("MD0;");
    sleepQuietly(120);
    String lastReceive = "";
    String lastIf = "";
    // Each of the three rounds re-sends RX and SS0, then waits 80, 160 and 320 ms respectively
    // before checking.
    for (long delay : new long[]{80, 160, 320}) {
      port.writeAscii("RX;SS0;");
      sleepQuietly(delay);
      lastReceive = port.transactForValue("TQ;", "TQ", "0", 550);
      // The first check passes an empty IF reply, so an IF query is sent only when TQ alone does
      // not settle it.
      if (receiveConfirmed(lastReceive, "")) {
        return lastReceive;
      }
      /// Fall back to the TX flag of the IF reply
      lastIf = port.transactForReplies("IF;", 700, "IF");
      if (receiveConfirmed(lastReceive, lastIf)) {
        return lastReceive + lastIf;
      }
    }
    throw new IOException("QMX did not confirm receive after SWR Tune. "
        + "Last TQ reply='" + lastReceive + "', IF reply='" + lastIf + "'.");
  }

  /**
   * Any TRUE from either source means not confirmed. Otherwise at least one explicit FALSE is
   * needed. For example, a TQ that cannot be parsed with an IF showing RX confirms, but two
   * missing states do not.
   */
  private boolean receiveConfirmed(String tqReply, String ifReply) {
    Boolean transmitting = CatClient.parseTransmitState(tqReply);
    Boolean interfaceTransmitting = parseStatus(ifReply).transmitting;
    if (Boolean.TRUE.equals(transmitting)
        || Boolean.TRUE.equals(interfaceTransmitting)) {
      return false;
    }
    return Boolean.FALSE.equals(transmitting)
        || Boolean.FALSE.equals(interfaceTransmitting);
  }

  private RadioStatus assessed(CatClient.Status parsed) {
    return adapt(parsed, operationalProblem(parsed),
        configurationWarnings(parsed));
  }

  private CatClient.Status parseStatus(String reply) {
    String raw = reply == null ? "" : reply;
    CatClient.ParsedIf fields = CatClient.parseIf(raw);
    return new CatClient.Status(
        raw, fields.frequencyHz, RadioModel.QMX,
        CatClient.parseReplyValue(raw, "VN"), fields.transmitting,
        fields.ritHz, fields.ritEnabled, fields.xitEnabled, fields.split,
        fields.mode, fields.rxVfo,
        CatClient.parseIntegerReply(raw, "FW"),
        CatClient.parseIntegerReply(raw, "Q1"),
        CatClient.parseBooleanDigit(raw, "Q3"),
        CatClient.parseIntegerReply(raw, "Q4"),
        CatClient.parseIntegerReply(raw, "Q5"),
        CatClient.parseIntegerReply(raw, "SS"),
        CatClient.parseIntegerReply(raw, "SM"),
        CatClient.parseIntegerReply(raw, "SA"),
        CatClient.parseIntegerReply(raw, "RG"),
        CatClient.parseBooleanDigit(raw, "QB"),
        CatClient.parseIntegerReply(raw, "QC"),
        CatClient.parseReplyValue(raw, "LC"));
  }

  /**
   * Checks run in a fixed order, and the first failure is the only one returned; "none" means no
   * check failed.
   */
  private String operationalProblem(CatClient.Status current) {
    if (Boolean.TRUE.equals(current.transmitting)) {
      return "radio unexpectedly in TX";
    }
    if (Boolean.TRUE.equals(current.split)) {
      return "split is enabled";
    }
    if (!current.rxVfo.isEmpty() && !"0".equals(current.rxVfo)) {
      return "VFO A is not selected";
    }
    // Only mode 6, the mode initialize selects with MD6, is accepted when a mode is reported.
    if (!current.mode.isEmpty() && !"6".equals(current.mode)) {
      return "radio mode is " + current.mode + ", expected 6";
    }
    if (current.sideband != null && current.sideband != 0) {
      return "USB sideband is not selected";
    }
    if (Boolean.TRUE.equals(current.voxEnabled)) {
      return "VOX is enabled";
    }
    if (current.filterWidthHz != null && current.filterWidthHz < 3000) {
      return "radio is not in digital-width mode";
    }
    /// The expected USB TX source is `SS0`
    if (current.txSource != null && current.txSource != 0) {
      return "QMX USB TX source is not selected";
    }
    return "none";
  }

  private String configurationWarnings(CatClient.Status current) {
    List<String> warnings = commonWarnings(current);
    if (current.txSource == null) {
      warnings.add("USB TX source not reported");
    }
    // A missing QB reply and an explicit "off" both produce this warning.
    if (!Boolean.TRUE.equals(current.catTimeoutEnabled)) {
      warnings.add("CAT timeout unverified");
    }
    // The timeout counts as verified from 15 seconds up; initialize sets 20.
    if (current.catTimeoutSeconds == null || current.catTimeoutSeconds < 15) {
      warnings.add("CAT timeout duration unverified");
    }
    return warnings.isEmpty() ? "none" : String.join(", ", warnings);
  }

  /**
   * Returns a mutable list so that configurationWarnings can append the QMX-specific warnings to
   * it.
   */
  private List<String> commonWarnings(CatClient.Status current) {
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
    if (current.riseThreshold == null || current.riseThreshold != 40) {
      warnings.add("rise threshold unverified");
    }
    if (current.fallThreshold == null || current.fallThreshold != 30) {
      warnings.add("fall threshold unverified");
    }
    return warnings;
  }

  private static void addExpected(List<String> expected, String... commands) {
    for (String command : commands) {
      expected.add(command);
    }
  }

}
