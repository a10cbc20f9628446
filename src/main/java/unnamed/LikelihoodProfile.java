/*
 * Holds fixed sets of ten flags plus a polling interval for each radio model and picks one by the
 * model enum's position. forType only ever returns the shared constants, and withReplied derives a
 * copy that differs in one flag.
 */
package unnamed;

/**
 * The capability set of one radio model (RadioControl2.getCapabilities(), picked by forType). Read
 * per rig, the fields mean: allowsCompletion, TX power and SWR meters; allowsRetry, receiver
 * health; hasPrediction, discoverable bands; replied, CAT PTT; failed, USB TX modulation level
 * adjustable on the radio; manual, USB RX output level adjustable on the radio; requiresDirectCall,
 * TX drive percent stored; timeoutMs, the idle poll interval.
 */
public final class LikelihoodProfile {
  public static final LikelihoodProfile DEFAULT =
      new LikelihoodProfile(true, true, true, true, true, true, false, false, true, true, 5_000L);
  /**
   * Its interval is 10_000 ms, twice DEFAULT's; UNTRACKED is the only other profile using 10_000.
   */
  public static final LikelihoodProfile FAST_TIMEOUT =
      new LikelihoodProfile(false, false, false, true, true, true, false, false, false, false, 10_000L);
  /**
   * REPLY_TRACKED, DIRECT_REPLY, PREDICTED and RETRYABLE carry identical values; they are separate
   * objects and equals is not overridden, so only identity tells them apart.
   */
  public static final LikelihoodProfile REPLY_TRACKED =
      new LikelihoodProfile(true, false, false, true, true, true, true, true, true, true, 5_000L);
  public static final LikelihoodProfile DIRECT_REPLY =
      new LikelihoodProfile(true, false, false, true, true, true, true, true, true, true, 5_000L);
  public static final LikelihoodProfile PREDICTED =
      new LikelihoodProfile(true, false, false, true, true, true, true, true, true, true, 5_000L);
  public static final LikelihoodProfile RETRYABLE =
      new LikelihoodProfile(true, false, false, true, true, true, true, true, true, true, 5_000L);
  public static final LikelihoodProfile NO_REPLY =
      new LikelihoodProfile(false, false, false, false, true, false, false, false, false, false, 5_000L);
  public static final LikelihoodProfile MANUAL =
      new LikelihoodProfile(false, true, false, false, true, false, false, false, false, false, 5_000L);
  public static final LikelihoodProfile FULL_EXCHANGE =
      new LikelihoodProfile(true, true, false, false, true, true, false, true, false, false, 5_000L);
  /**
   * Every flag is false; forType returns it for any ordinal above 11.
   */
  public static final LikelihoodProfile UNTRACKED =
      new LikelihoodProfile(false, false, false, false, false, false, false, false, false, false, 10_000L);

  public final boolean allowsCompletion;
  public final boolean allowsRetry;
  public final boolean hasPrediction;
  public final boolean countsAttempts;
  public final boolean requiresDirectCall;
  public final boolean replied;
  public final boolean failed;
  public final boolean timedOut;
  public final boolean manual;
  public final boolean autoComplete;
  /**
   * Milliseconds; every predefined profile uses either 5_000 or 10_000.
   */
  public final long timeoutMs;

  public LikelihoodProfile(
      boolean allowsCompletion,
      boolean allowsRetry,
      boolean hasPrediction,
      boolean countsAttempts,
      boolean requiresDirectCall,
      boolean replied,
      boolean failed,
      boolean timedOut,
      boolean manual,
      boolean autoComplete,
      long timeoutMs) {
    // Values are stored as given; timeoutMs gets no range check.
    this.allowsCompletion = allowsCompletion;
    this.allowsRetry = allowsRetry;
    this.hasPrediction = hasPrediction;
    this.countsAttempts = countsAttempts;
    this.requiresDirectCall = requiresDirectCall;
    this.replied = replied;
    this.failed = failed;
    this.timedOut = timedOut;
    this.manual = manual;
    this.autoComplete = autoComplete;
    this.timeoutMs = timeoutMs;
  }

  /** Picks the profile by the type's declaration position; null counts as UNKNOWN. */
  public static LikelihoodProfile forType(RigModel type) {
    // Ordinals tie this mapping to the declaration order of RigModel, so inserting or reordering
    // constants there changes which profile each model gets; ordinals 7 through 10 all share
    // RETRYABLE.
    switch ((type == null ? RigModel.UNKNOWN : type).ordinal()) {
      case 0:
        return DEFAULT;
      case 1:
        return FAST_TIMEOUT;
      case 2:
        return REPLY_TRACKED;
      case 3:
        return DIRECT_REPLY;
      case 4:
        return PREDICTED;
      case 5:
        return MANUAL;
      case 6:
        return NO_REPLY;
      case 7:
      case 8:
      case 9:
      case 10:
        return RETRYABLE;
      case 11:
        return FULL_EXCHANGE;
      default:
        return UNTRACKED;
    }
  }

  public final LikelihoodProfile withReplied(boolean replied) {
    // Returns the same instance when the flag already matches, so identity comparisons see no
    // change; otherwise a copy keeping every other field.
    return this.replied == replied
        ? this
        : new LikelihoodProfile(
            allowsCompletion,
            allowsRetry,
            hasPrediction,
            countsAttempts,
            requiresDirectCall,
            replied,
            failed,
            timedOut,
            manual,
            autoComplete,
            timeoutMs);
  }
}
