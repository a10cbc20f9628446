package unnamed;

/**
 * The takeoff angle estimate that the takeoff gauge shows: the peak angle with the low and high
 * ends of its range (degrees above the horizon), the PSK Reporter receivers behind it (all, exact
 * and loose matches, and the sectors they fall in), the confidence tier, which models were
 * available and how many scheduled slots were used.
 */
public final class TakeoffResult {
  public final int angle;
  public final int low;
  public final int high;
  public final int receivers;
  public final int exactReceivers;
  public final int looseReceivers;
  public final int sectors;
  public final int tier;
  public final boolean horizonAvailable;
  public final boolean atmosphereAvailable;
  public final int scheduledSlots;

  public TakeoffResult(int angle, int low, int high,
      int receivers, int exactReceivers, int looseReceivers,
      int sectors, int tier, boolean horizonAvailable,
      final boolean atmosphereAvailable, int scheduledSlots) {
    // Angles are clamped to 0..85. low never exceeds angle and high is never below it, so angle
    // 10 and low 12 give low 10.
    this.angle = Math.max(0, Math.min(85, angle));
    this.low = Math.min(this.angle, Math.max(0, Math.min(85, low)));
    this.high = Math.max(this.angle, Math.max(0, Math.min(85, high)));
    this.receivers = Math.max(0, receivers);
    this.exactReceivers = Math.max(0, exactReceivers);
    this.looseReceivers = Math.max(0, looseReceivers);
    this.sectors = Math.max(0, sectors);
    // scheduledSlots is at least 1. A tier of 0 becomes 1, while a negative tier is kept.
    this.scheduledSlots = Math.max(1, scheduledSlots);
    this.tier = tier == 0 ? 1 : tier;
    this.horizonAvailable = horizonAvailable;
    this.atmosphereAvailable = atmosphereAvailable;
  }
}
