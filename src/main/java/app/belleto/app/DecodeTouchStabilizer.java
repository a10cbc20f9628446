/*
 * Tracks one touch gesture so the decode list does not reshuffle under the finger. begin captures
 * a row id, finish starts a 350 ms settle interval, and blocksPresentation reports whether updates
 * should wait. accepts admits only the captured row while one is held, and clear or clearIfSettled
 * drop the capture.
 */
package app.belleto.app;

/** Freezes row identity for one touch gesture and a short settle interval after release. */
final class DecodeTouchStabilizer {
  static final long SETTLE_MILLIS = 350L;
  static final long NO_TARGET = Long.MIN_VALUE;

  private boolean pointerDown;
  private long capturedTargetId = NO_TARGET;
  private long releaseAtMillis;

  void begin(long targetId) {
    capturedTargetId = targetId;
    // Beginning with NO_TARGET leaves nothing captured and nothing pressed.
    pointerDown = targetId != NO_TARGET;
    releaseAtMillis = 0L;
  }

  void finish(long nowMillis) {
    if (!pointerDown) return;
    pointerDown = false;
    // Example: a release at 1000 blocks until 1350; at 1350 itself presentation is no longer
    // blocked.
    releaseAtMillis = nowMillis + SETTLE_MILLIS;
  }

  boolean blocksPresentation(long nowMillis) {
    return pointerDown || (capturedTargetId != NO_TARGET && nowMillis < releaseAtMillis);
  }

  long remainingSettleMillis(long nowMillis) {
    // While the pointer is still down, the full settle interval is reported as remaining.
    if (pointerDown) return SETTLE_MILLIS;
    return Math.max(0L, releaseAtMillis - nowMillis);
  }

  boolean accepts(long targetId, boolean presentInLatestProjection) {
    return capturedTargetId == NO_TARGET
        ? presentInLatestProjection
        : capturedTargetId == targetId && presentInLatestProjection;
  }

  void clearIfSettled(long nowMillis) {
    if (!blocksPresentation(nowMillis)) clear();
  }

  void clear() {
    capturedTargetId = NO_TARGET;
    pointerDown = false;
    releaseAtMillis = 0L;
  }
}
