/*
 * Computes current UTC by extrapolating stored anchors, each pairing a UTC time with the
 * elapsed-time reading taken at that moment. snapshot tries sources in a fixed order. First comes
 * GPS locked in this run with no pending correction and at most six hours old, then NTP at most
 * twelve hours old, then the same GPS anchor as CACHED_GPS. After that comes a manual anchor of
 * any age, and finally the raw system time. The availability helpers reuse the same age checks,
 * and the apply methods write new anchors through the injected store.
 */
package app.belleto.app;

/**
 * Clock that picks the best available UTC source. The anchor store and
 * elapsed-time source are injected so it can be exercised without Android.
 */
final class SynchronizedClock {
    enum Source { GPS, NTP, CACHED_GPS, MANUAL, SYSTEM }

    interface Anchors {
        ClockPreferenceStore.ClockAnchor gpsClock();

        ClockPreferenceStore.ClockAnchor ntpClock();

        ClockPreferenceStore.ClockAnchor manualClock();

        void applyNtpClock(long utcMillis, long elapsedNanos);

        void applyManualClock(long utcMillis, long elapsedNanos);
    }

    interface Runtime {
        long elapsedRealtimeNanos();

        long systemTimeMillis();

        boolean gpsLockedThisRun();

        boolean gpsCorrectionPending();
    }

    static final class Snapshot {
        final long utcMillis;
        final Source source;
        final long sourceAgeMillis;

        Snapshot(long utcMillis, Source source, long sourceAgeMillis) {
            this.utcMillis = utcMillis;
            this.source = source;
            this.sourceAgeMillis = sourceAgeMillis;
        }

        /**
         * MANUAL and SYSTEM are fallbacks and do not count as synchronized.
         */
        boolean synchronizedSource() {
            return source == Source.GPS || source == Source.NTP
                    || source == Source.CACHED_GPS;
        }

        String description() {
            switch (source) {
                case GPS:
                    // Age is shown in whole seconds, so 2500 ms reads GPS+2s.
                    return "GPS+" + sourceAgeMillis / 1_000L + "s";
                case NTP:
                    return "NTP pool.ntp.org+" + sourceAgeMillis / 1_000L + "s";
                case CACHED_GPS:
                    return "extrapolated GPS+" + sourceAgeMillis / 1_000L
                            + "s";
                case MANUAL:
                    return "manual UTC fallback";
                default:
                    return "system UTC fallback (no synchronized clock)";
            }
        }
    }

    static final long GPS_MAX_AGE_MILLIS = 6L * 60L * 60L * 1_000L;
    private final Anchors anchors;
    private final Runtime runtime;

    SynchronizedClock(Anchors anchors, Runtime runtime) {
        this.anchors = anchors;
        this.runtime = runtime;
    }

    long nowMillis() {
        return snapshot().utcMillis;
    }

    String sourceDescription() {
        return snapshot().description();
    }

    Snapshot snapshot() {
        long nowNanos = runtime.elapsedRealtimeNanos();
        ClockPreferenceStore.ClockAnchor gps = anchors.gpsClock();
        long gpsAge = ageMillis(gps, nowNanos);
        // GPS ranks first only when locked in this run with no pending correction; otherwise a GPS
        // anchor of valid age is still used after NTP as CACHED_GPS.
        if (runtime.gpsLockedThisRun() && !runtime.gpsCorrectionPending()
                && validAge(gpsAge, GPS_MAX_AGE_MILLIS))
            return anchored(gps, gpsAge, Source.GPS);

        ClockPreferenceStore.ClockAnchor ntp = anchors.ntpClock();
        long ntpAge = ageMillis(ntp, nowNanos);
        if (validAge(ntpAge, 43_200_000L))
            return anchored(ntp, ntpAge, Source.NTP);

        if (validAge(gpsAge, GPS_MAX_AGE_MILLIS))
            return anchored(gps, gpsAge, Source.CACHED_GPS);

        ClockPreferenceStore.ClockAnchor manual = anchors.manualClock();
        long manualAge = ageMillis(manual, nowNanos);
        // The manual anchor has no maximum age; any non-negative age wins over system time.
        if (manualAge >= 0L) return anchored(manual, manualAge, Source.MANUAL);
        // An age of -1 marks that no anchor backs this time.
        return new Snapshot(runtime.systemTimeMillis(), Source.SYSTEM, -1L);
    }

    boolean gpsClockAvailable() {
        return validAge(ageMillis(anchors.gpsClock(),
                runtime.elapsedRealtimeNanos()), GPS_MAX_AGE_MILLIS);
    }

    long ntpClockAgeMillis() {
        return ageMillis(anchors.ntpClock(), runtime.elapsedRealtimeNanos());
    }

    boolean ntpClockAvailable() {
        return validAge(ntpClockAgeMillis(), 43_200_000L);
    }

    boolean synchronizedClockAvailable() {
        return gpsClockAvailable() || ntpClockAvailable();
    }

    boolean manualClockActive() {
        return ageMillis(anchors.manualClock(),
                runtime.elapsedRealtimeNanos()) >= 0L;
    }

    void applyNtpClock(long utcMillis, long elapsedNanos) {
        anchors.applyNtpClock(utcMillis, elapsedNanos);
    }

    /**
     * Manual time is anchored to the elapsed reading at the moment of this call, whereas
     * applyNtpClock takes the caller's own reading.
     */
    void applyManualClock(long utcMillis) {
        anchors.applyManualClock(utcMillis, runtime.elapsedRealtimeNanos());
    }

    private static Snapshot anchored(ClockPreferenceStore.ClockAnchor anchor,
                                     long ageMillis, Source source) {
        // Current UTC is the anchor time plus the elapsed time since it: an anchor of 1,000,000 ms
        // taken 3,000 ms of elapsed time ago yields 1,003,000.
        return new Snapshot(anchor.unixMillis + ageMillis, source, ageMillis);
    }

    private static long ageMillis(ClockPreferenceStore.ClockAnchor anchor,
                                  long nowNanos) {
        // Returns -1 for a missing or invalid anchor, or one whose elapsed reading is later than
        // now; callers treat any negative age as unavailable.
        if (anchor == null || !anchor.valid() || nowNanos < anchor.elapsedNanos)
            return -1L;
        // Nanoseconds convert to milliseconds by truncation, so 2,999,999 ns gives 2 ms.
        return (nowNanos - anchor.elapsedNanos) / 1_000_000L;
    }

    private static boolean validAge(long age, long maximumAge) {
        // Both bounds are inclusive, so an age exactly at the maximum is still valid.
        return age >= 0L && age <= maximumAge;
    }
}
