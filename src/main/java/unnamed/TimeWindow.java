package unnamed;

/** An interval from {@link #startTime} to {@link #endTime}. */
public final class TimeWindow {
  public final long startTime;
  public final long endTime;
  public final boolean openEnded;

  /**
   * Volatile, so a change made on one thread is seen by readers on other threads.
   */
  public volatile boolean expired;

  public TimeWindow(long startTime, long endTime, boolean openEnded) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.openEnded = openEnded;
  }
}
