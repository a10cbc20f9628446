package unnamed;

import java.util.Locale;

public final class Candidate {
  public final FtMode qso;
  public final long timestamp;
  public final double primaryScore;
  public final double secondaryScore;
  public final int retries;
  public final String text;
  public final CallType kind;
  public final OperatorId source;
  public final String note;
  public final String target;

  public Candidate(
          FtMode mode,
          long timestamp,
          double snr,
          double dt,
          int frequencyHz,
          String text,
          CallType kind,
          OperatorId parity,
          String callsign,
          String target,
          String grid,
          String label,
          FrameKind tier,
          double confidence) {
    // Delegates with active false and with null prediction and context.
    this(mode, timestamp, snr, dt, frequencyHz, text, kind, parity, callsign, target, grid, label, tier, confidence, false, null, null);
  }
  public final String reference;
  public final String label;
  public final FrameKind tier;
  public final double confidence;
  public final boolean active;
  public final Band prediction;
  public final AudioInputStats context;
  public Candidate linked;
  // The same values under the names that decode views and the sequencer read them by: the sender
  // and receiver calls, the score as SNR, the time offset in seconds, the audio offset in Hz.
  public final FtMode mode;
  public final CallType callType;
  public final String from;
  public final String sender;
  public final String callsign;
  public final String call;
  public final String to;
  public final String receiver;
  public final String recipient;
  public final String peerCallsign;
  public final String grid;
  public final String message;
  public final double snr;
  public final double dt;
  public final double timeOffset;
  public final int offset;
  public final int frequencyHz;
  public final long timeMillis;
  public final long timestampMs;
  public final long time;
  public final FrameKind method;
  public final OperatorId parity;
  // The decode list and the station actions read the receive period and the band by these names.
  public final OperatorId slot;
  public final OperatorId period;
  public final long startMs;
  public final Band band;
  // Our own transmitted messages (the TX history, built by create) are the active ones; the
  // parsed decodes are not. A directed decode's report travels in its label.
  public final boolean own;
  public final String report;
  // Where the decode's grid puts the station; null when the message carries no usable grid.
  public final GeoPoint location;
  // What the decode list shows beside the decode once the station is looked up: its country
  // ("" until known) and whether it is already in the log. The decoder does not know them; the
  // lookup that annotates the decode sets them.
  public volatile String country = "";
  public volatile boolean worked;

  public Candidate(
      FtMode mode,
      long timestamp,
      double snr,
      double dt,
      int frequencyHz,
      String text,
      CallType kind,
      OperatorId parity,
      String callsign,
      String target,
      String grid,
      String label,
      FrameKind tier,
      double confidence,
      boolean active,
      Band band,
      AudioInputStats context) {
    this.context = context;
    this.qso = mode;
    this.timestamp = timestamp;
    this.primaryScore = snr;
    this.secondaryScore = dt;
    this.retries = frequencyHz;
    this.text = text;
    this.kind = kind;
    this.source = parity;
    this.note = callsign;
    this.target = target;
    this.reference = grid;
    this.label = label;
    // A null tier becomes BP.
    this.tier = tier == null ? FrameKind.BP : tier;
    // Confidence is clamped to 0..1, for example 1.4 becomes 1. NaN and infinities become 0.
    this.confidence = Double.isFinite(confidence) ? Math.max(0, Math.min(1, confidence)) : 0;
    this.active = active;
    this.prediction = band;
    this.mode = mode;
    this.callType = kind;
    this.from = callsign;
    this.sender = callsign;
    this.callsign = callsign;
    this.call = callsign;
    this.to = target;
    this.receiver = target;
    this.recipient = target;
    this.peerCallsign = target;
    this.grid = grid;
    this.message = text;
    this.snr = snr;
    this.dt = dt;
    this.timeOffset = dt;
    this.offset = frequencyHz;
    this.frequencyHz = frequencyHz;
    this.timeMillis = timestamp;
    this.timestampMs = timestamp;
    this.time = timestamp;
    this.method = this.tier;
    this.parity = parity;
    this.slot = parity;
    this.period = parity;
    this.startMs = timestamp;
    this.band = band;
    this.own = active;
    this.report = label;
    this.location = grid == null || grid.isEmpty() ? null : ActivationUtils.parseGridLocation(grid);
  }

  public static Candidate create(
      FtMode mode, long timestamp, int frequencyHz, String text, OperatorId parity, String callsign, String target) {
    String clean = text == null ? "" : text.trim();
    String targetText = ActivationUtils.trimUpper(target);
    // Trimmed text starting with "CQ " in any case is CQ regardless of target. A bare "CQ" without
    // a trailing space is not. Otherwise a non-blank target makes it DIRECTED, and no target makes
    // it OTHER.
    CallType type =
        clean.toUpperCase(Locale.US).startsWith("CQ ")
            ? CallType.CQ
            : targetText.isEmpty() ? CallType.OTHER : CallType.DIRECTED;
    // A blank target is stored as null. Scores start at 0, tier BP, confidence 1, active true.
    return new Candidate(
            mode,
            timestamp,
            0,
            0,
            frequencyHz,
            clean,
            type,
            parity,
            callsign,
            targetText.isEmpty() ? null : targetText,
            null,
            null,
            FrameKind.BP,
            1,
            true,
            null,
            null);
  }

  /**
   * OPERATOR and AP_POLICY tiers are never actionable. Other tiers qualify if reserved or if
   * confidence is below 0.75.
   */
  public final boolean isActionable() {
    return tier != FrameKind.OPERATOR
        && tier != FrameKind.AP_POLICY
        && (tier.reserved || confidence < 0.75);
  }

  public final boolean actionable() {
    return isActionable();
  }

  /** The same test under the name the receive log prints it by ("suspect="). */
  public final boolean isSuspect() {
    return isActionable();
  }

  /**
   * A priority decode is a CQ by an activator: its text names the program after CQ ("CQ POTA",
   * "CQ SOTA", "CQ WWFF", "CQ BOTA"), the calls this app's hunters look for first.
   */
  public final boolean isPriority() {
    if (callType != CallType.CQ || text == null) return false;
    String[] words = text.trim().toUpperCase(Locale.US).split("\\s+");
    if (words.length < 2) return false;
    switch (words[1]) {
      case "POTA":
      case "SOTA":
      case "WWFF":
      case "BOTA":
        return true;
      default:
        return false;
    }
  }

  public final long getExchangeTime() {
    return timestamp;
  }

  /** Returns a copy carrying the given prediction, or this when it is null or unchanged. */
  public final Candidate withPrediction(Band prediction) {
    // The prediction is compared by reference.
    if (prediction == null || prediction == this.prediction) return this;
    Candidate next =
              new Candidate(
            qso,
            timestamp,
            primaryScore,
            secondaryScore,
            retries,
            text,
            kind,
            source,
            note,
            target,
            reference,
            label,
            tier,
            confidence,
            active,
            prediction,
            context);
    // linked is not a constructor argument, so it is copied by hand. The copy shares the same
    // linked object.
    next.linked = linked;
    next.country = country;
    next.worked = worked;
    return next;
  }
}
