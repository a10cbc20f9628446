/*
 * Builds a SynchronizedClock from the stored anchors and injected time sources, and exposes the
 * clock's queries and updates through thin pass-through methods. The location and NTP coordinators
 * are attached after construction, and each method guards against their absence: actions become
 * no-ops and status queries return false, or Long.MAX_VALUE for the fix age. tick() drives both
 * coordinators from one periodic call. The clock's runtime reads GPS lock and pending-fix state
 * back from this controller, so those answers depend on what has been attached.
 */
package app.belleto.app;

import java.util.function.LongSupplier;

final class ClockSynchronizationController implements AutoCloseable {
  private final SynchronizedClock clock;

  /**
   * Both coordinators are null until attach() is called; attach() can also set them back to null.
   */
  private LocationTimeCoordinator location;
  private NtpTimeCoordinator ntp;

  ClockSynchronizationController(
      SynchronizedClock.Anchors anchors,
      LongSupplier elapsedNanos,
      LongSupplier systemMillis) {
    // The runtime is bound to this controller, so before attach() it reports GPS as not locked and
    // with no pending correction.
    clock = new SynchronizedClock(anchors, runtime(elapsedNanos, systemMillis));
  }

  void attach(LocationTimeCoordinator location, NtpTimeCoordinator ntp) {
    this.location = location;
    this.ntp = ntp;
  }

  long nowMillis() {
    return clock.nowMillis();
  }

  String sourceDescription() {
    return clock.sourceDescription();
  }

  boolean gpsClockAvailable() {
    return clock.gpsClockAvailable();
  }

  long ntpClockAgeMillis() {
    return clock.ntpClockAgeMillis();
  }

  boolean ntpClockAvailable() {
    return clock.ntpClockAvailable();
  }

  boolean synchronizedClockAvailable() {
    return clock.synchronizedClockAvailable();
  }

  boolean manualClockActive() {
    return clock.manualClockActive();
  }

  void applyNtpClock(long utcMillis, long elapsedNanos) {
    clock.applyNtpClock(utcMillis, elapsedNanos);
  }

  void applyManualClock(long utcMillis) {
    clock.applyManualClock(utcMillis);
  }

  /**
   * In one tick, any pending GPS fix is applied before the periodic refresh check, and only then
   * is NTP advanced.
   */
  void tick() {
    if (location != null) {
      location.maybeApplyPendingFix();
      location.maybeRefreshPeriodically();
    }
    if (ntp != null) {
      ntp.tick();
    }
  }

  void notePaused(long elapsedMillis) {
    if (location != null) {
      location.notePaused(elapsedMillis);
    }
  }

  void maybeRefreshAfterResume() {
    if (location != null) {
      location.maybeRefreshAfterResume();
    }
  }

  void internetBecameAvailable() {
    if (ntp != null) {
      ntp.maybeSync();
    }
  }

  void requestGrid() {
    if (location != null) {
      location.requestGrid();
    }
  }

  void requestGrid(boolean preserveExpectedChange) {
    if (location != null) {
      location.requestGrid(preserveExpectedChange);
    }
  }

  void enableManualFallback() {
    if (location != null) {
      location.enableManualFallback();
    }
  }

  void stopGpsUpdates() {
    if (location != null) {
      location.stopUpdates();
    }
  }

  long gpsFixAgeMillis() {
    // Long.MAX_VALUE stands for "no fix", so any check of the form "age below a threshold" fails
    // when no location coordinator is attached.
    return location == null ? Long.MAX_VALUE : location.fixAgeMillis();
  }

  boolean hasPendingGpsClock() {
    return location != null && location.hasPendingClockFix();
  }

  boolean gpsLocked() {
    GpsTimeController state = gpsState();
    return state != null && state.lockedThisRun();
  }

  boolean gpsSearchInProgress() {
    GpsTimeController state = gpsState();
    return state != null && state.searchInProgress();
  }

  boolean gpsRefreshFailed() {
    GpsTimeController state = gpsState();
    return state != null && state.refreshFailed();
  }

  boolean manualFallbackAllowed() {
    GpsTimeController state = gpsState();
    return state != null && state.fallbackAllowed();
  }

  boolean ntpInFlight() {
    return ntp != null && ntp.inFlight();
  }

  boolean hasPendingNtpClock() {
    return ntp != null && ntp.hasPendingClock();
  }

  /**
   * Returns null when no location coordinator is attached, and the four GPS status queries above
   * then report false.
   */
  private GpsTimeController gpsState() {
    return location == null ? null : location.state();
  }

  @Override
  public void close() {
    if (location != null) {
      location.stopUpdates();
    }
    if (ntp != null) {
      ntp.stop();
    }
  }

  private SynchronizedClock.Runtime runtime(
      LongSupplier elapsedNanos,
      LongSupplier systemMillis) {
    // Each call reads the suppliers again, so time is not cached. The two GPS methods go back
    // through this controller's own null-checked queries.
    return new SynchronizedClock.Runtime() {
      @Override
      public long elapsedRealtimeNanos() {
        return elapsedNanos.getAsLong();
      }

      @Override
      public long systemTimeMillis() {
        return systemMillis.getAsLong();
      }

      @Override
      public boolean gpsLockedThisRun() {
        return ClockSynchronizationController.this.gpsLocked();
      }

      @Override
      public boolean gpsCorrectionPending() {
        return ClockSynchronizationController.this.hasPendingGpsClock();
      }
    };
  }
}
