package app.belleto.app;

/** Stage of a decode pass; {@link #isLate()} covers both late variants. */
enum DecodeStage {
  EARLY,
  FINAL,
  LATE,
  RECEIVE_ONLY_LATE;

  /**
   * Both late variants count as late; EARLY and FINAL do not.
   */
  boolean isLate() {
    return this == LATE || this == RECEIVE_ONLY_LATE;
  }
}
