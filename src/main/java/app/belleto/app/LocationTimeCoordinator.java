/*
 * Runs GPS searches that set both the operator's grid and the app clock, and decides when a fresh
 * fix may change the clock. requestGrid stops any earlier listener, opens a search in the shared
 * GpsTimeController, checks hardware, permission and provider, then registers a GPS listener and
 * posts a lock timeout. A fix with a valid UTC time is copied and either applied at once or held
 * in pendingClockFix until canApplyNow allows it. The resume and periodic checks ask
 * GpsClockRefreshPolicy whether the fix is old enough to search again. Timeouts and start failures
 * either keep the extrapolated GPS clock or fall back to manual entry, and all UI, log and
 * transmit effects go through Host.
 */
package app.belleto.app;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.SystemClock;

/** Coordinates GNSS lock attempts, idle clock-refresh policy, and location listener cleanup. */
final class LocationTimeCoordinator {
    /**
     * Callbacks through which the coordinator reads app state (permission, hardware, selected
     * mode, app clock, transmit lock) and pushes grid, log, receive and UI updates.
     */
    interface Host {
        boolean hasFineLocationPermission();

        boolean hasGpsHardware();

        boolean gpsLocationAvailable();

        void permissionRequestStarted();

        DigitalMode selectedMode();

        long appClockMillis();

        boolean txInteractionLocked();

        void updateGrid(Location location, String source,
                        boolean physicalLocation, boolean writeOwnMaidenhead);

        void maybeAutoArmTransmit();

        void wakeReceiveLoop();

        void discardPreparedTransmit();

        void resetPostTxReceive();

        void renderDecodes();

        void refreshGridUi();

        void renderWorkflow();

        void append(String message);

        void diagnostic(String message);
    }

    private final Activity activity;
    private final ClockPreferenceStore clocks;
    private final LocationManager locationManager;
    private final Handler handler;
    private final Host host;
    private final int permissionRequestCode;
    private final long lockTimeoutMillis;
    /**
     * Search, lock, timeout and pause state, exposed to callers through state(); each path below
     * updates it before refreshing the UI.
     */
    private final GpsTimeController state = new GpsTimeController();
    /**
     * A single Runnable instance, so removeCallbacks in stopUpdates cancels exactly the timeout
     * that requestGrid posted.
     */
    private final Runnable lockTimeout = this::handleLockTimeout;

    /**
     * Non-null only while a GPS update registration is active; stopUpdates unregisters it and
     * clears it.
     */
    private LocationListener listener;
    /**
     * A timed fix waiting for canApplyNow; cleared when a new search starts, on manual fallback,
     * and when it is applied.
     */
    private Location pendingClockFix;

    LocationTimeCoordinator(Activity activity,
                            ClockPreferenceStore clocks,
                            LocationManager locationManager,
                            Handler handler,
                            Host host,
                            int permissionRequestCode,
                            long lockTimeoutMillis) {
        this.activity = activity;
        this.clocks = clocks;
        this.locationManager = locationManager;
        this.handler = handler;
        this.host = host;
        this.permissionRequestCode = permissionRequestCode;
        this.lockTimeoutMillis = lockTimeoutMillis;
    }

    GpsTimeController state() { return state; }

    boolean hasPendingClockFix() { return pendingClockFix != null; }

    /**
     * The recorded pause time is later consumed by maybeRefreshAfterResume and passed to the
     * refresh policy.
     */
    void notePaused(long elapsedRealtimeMillis) {
        state.notePaused(elapsedRealtimeMillis);
    }

    void requestGrid() { requestGrid(false); }

    /**
     * The current GPS clock stays in use during the search only when the caller asks for it and a
     * GPS location already exists; otherwise time and grid stay read-only until lock or timeout.
     */
    void requestGrid(boolean retainExistingClock) {
        boolean retain = retainExistingClock && host.gpsLocationAvailable();
        // Stopping first removes any earlier listener and timeout, so neither can fire into this
        // search.
        stopUpdates();
        pendingClockFix = null;
        // The search begins before the prerequisite checks so handleStartFailure can read the
        // retain flag from state.
        state.beginSearch(retain, SystemClock.elapsedRealtime());
        if (!host.hasGpsHardware()) {
            handleStartFailure("This Android device does not report GPS/GNSS hardware.");
            return;
        }
        if (!host.hasFineLocationPermission()) {
            // No listener or timeout is registered on this path.
            host.permissionRequestStarted();
            activity.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, permissionRequestCode);
            host.append("Location permission is required for GPS grid.");
            host.refreshGridUi();
            return;
        }
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            handleStartFailure("GPS provider is disabled. Enable Location/GPS in Android settings.");
            return;
        }
        host.append(retain
                ? "Refreshing GPS time and location; the extrapolated GPS clock remains active."
                : "Waiting for GPS lock. Time and grid remain read-only until GPS locks or times out.");
        host.refreshGridUi();
        host.renderWorkflow();
        try {
            // The cached fix only updates the grid as provisional (not physical, no own-locator
            // write) and never touches the clock.
            Location cached = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (cached != null) {
                host.updateGrid(cached, "last known GPS (provisional)", false, false);
            }
            listener = new LocationListener() {
                @Override public void onLocationChanged(Location location) {
                    // Both stamps must be positive because applyClockFix extrapolates from the fix
                    // time using the elapsed-realtime stamp.
                    if (location.getTime() > 0L && location.getElapsedRealtimeNanos() > 0L) {
                        // stopUpdates ends the search and unregisters the listener before lock(),
                        // so only this first timed fix is used.
                        stopUpdates();
                        state.lock();
                        stageOrApply(location);
                    } else {
                        host.append("GPS supplied location without a valid UTC clock; waiting for another fix.");
                        host.updateGrid(location, "GPS location (clock unavailable)", false, false);
                    }
                }
                @Override public void onProviderDisabled(String provider) {
                    handleStartFailure("GPS provider disabled before lock.");
                }
            };
            // Zero interval and zero distance ask for every fix; the listener stops itself after
            // the first timed one.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener);
            // The timeout is posted only after registration succeeds; an exception above skips it
            // and goes to handleStartFailure.
            handler.postDelayed(lockTimeout, lockTimeoutMillis);
        } catch (RuntimeException ex) {
            handleStartFailure("GPS could not be started: " + ex.getMessage());
        }
    }

    /**
     * Can be called with no active listener: it then only cancels the timeout and stops the search
     * state. A failure in removeUpdates is swallowed so the listener reference is still cleared.
     */
    void stopUpdates() {
        handler.removeCallbacks(lockTimeout);
        if (locationManager != null && listener != null) {
            try {
                locationManager.removeUpdates(listener);
            } catch (RuntimeException ignored) {
            }
        }
        listener = null;
        state.stopSearch();
    }

    /**
     * retain is read before stopUpdates; timeout(retain) keeps the GPS clock only when a GPS
     * location exists.
     */
    void enableManualFallback() {
        boolean retain = host.gpsLocationAvailable();
        stopUpdates();
        pendingClockFix = null;
        state.timeout(retain);
        host.refreshGridUi();
        host.renderWorkflow();
    }

    void maybeApplyPendingFix() {
        Location pending = pendingClockFix;
        if (pending != null && canApplyNow()) applyClockFix(pending);
    }

    /**
     * Every early return still clears the recorded pause, so an old pause is not added to a later
     * resume's check.
     */
    void maybeRefreshAfterResume() {
        if (clocks == null || state.searchInProgress()
                || pendingClockFix != null || !refreshPrerequisitesAvailable()) {
            state.clearPause();
            return;
        }
        long pausedMillis = state.consumePauseDuration(SystemClock.elapsedRealtime());
        long fixElapsedNanos = clocks.gpsFixElapsedNanos();
        if (GpsClockRefreshPolicy.shouldRefresh(
                fixElapsedNanos, SystemClock.elapsedRealtimeNanos(),
                state.lastRefreshAttemptElapsedMillis(), pausedMillis)) {
            // The pause length lets a long suspension count toward a refresh even if the last
            // attempt was recent.
            requestGrid(host.gpsLocationAvailable());
        }
    }

    /**
     * Runs only when a GPS location already exists and passes zero pause, unlike the resume check.
     */
    void maybeRefreshPeriodically() {
        if (clocks == null || state.searchInProgress()
                || pendingClockFix != null || !refreshPrerequisitesAvailable()
                || !host.gpsLocationAvailable()) return;
        long fixElapsedNanos = clocks.gpsFixElapsedNanos();
        if (GpsClockRefreshPolicy.shouldRefresh(
                fixElapsedNanos, SystemClock.elapsedRealtimeNanos(),
                state.lastRefreshAttemptElapsedMillis(), 0L)) {
            requestGrid(host.gpsLocationAvailable());
        }
    }

    /**
     * With no clock store the fix is treated as infinitely old.
     */
    long fixAgeMillis() {
        if (clocks == null) return Long.MAX_VALUE;
        return GpsClockRefreshPolicy.fixAgeMillis(
                clocks.gpsFixElapsedNanos(), SystemClock.elapsedRealtimeNanos());
    }

    private void handleLockTimeout() {
        // A timeout that fires after the search has ended is ignored.
        if (!state.searchInProgress()) return;
        // A refresh that started with a kept clock falls back to that clock; any other search
        // opens manual entry.
        if (state.refreshRetainsClock() && host.gpsLocationAvailable()) {
            host.append("GPS clock refresh timed out; continuing with the extrapolated GPS clock.");
            state.timeout(true);
            stopUpdates();
            host.refreshGridUi();
            host.renderWorkflow();
            return;
        }
        host.append("GPS lock timed out. Manual UTC time and grid entry are now available.");
        enableManualFallback();
    }

    private void handleStartFailure(String message) {
        // Computed before any state change, since enableManualFallback and stopUpdates alter the
        // state it reads.
        boolean clockRemains = state.refreshRetainsClock() && host.gpsLocationAvailable();
        host.append(message);
        if (!clockRemains) {
            enableManualFallback();
            return;
        }
        stopUpdates();
        state.timeout(true);
        host.refreshGridUi();
        host.renderWorkflow();
    }

    private void stageOrApply(Location location) {
        if (location == null) return;
        // Staged fixes use a copy so a later change to the framework's object cannot alter them.
        // The grid is updated at once even when the clock change waits.
        Location fix = new Location(location);
        state.clearRefreshFailure();
        host.updateGrid(fix, "fresh GPS location", false, false);
        if (canApplyNow()) {
            applyClockFix(fix);
            return;
        }
        pendingClockFix = fix;
        host.append("Fresh GPS clock acquired; correction will be applied at the next idle FTx slot boundary.");
        host.diagnostic("GPS clock correction staged: fixUtc=" + LogTimestamp.displayTime(fix.getTime())
                + " txLocked=" + host.txInteractionLocked()
                + " mode=" + host.selectedMode().label);
        host.refreshGridUi();
        host.renderWorkflow();
    }

    /**
     * With no selected mode the fix is never applied here; otherwise the policy weighs the app
     * clock, slot length and transmit lock.
     */
    private boolean canApplyNow() {
        DigitalMode mode = host.selectedMode();
        return mode != null && GpsClockRefreshPolicy.safeToApply(
                host.appClockMillis(), mode.slotMillis, host.txInteractionLocked());
    }

    private void applyClockFix(Location location) {
        if (location == null || location.getTime() <= 0L || location.getElapsedRealtimeNanos() <= 0L) return;
        long nowElapsedNanos = SystemClock.elapsedRealtimeNanos();
        // Expected UTC is fix time plus the fix's age: a stamp of 10_000_000_000 ns with now at
        // 10_750_000_000 ns adds 750 ms; a negative age adds 0.
        long expectedUtcMillis = location.getTime()
                + Math.max(0L, (nowElapsedNanos - location.getElapsedRealtimeNanos()) / 1_000_000L);
        long correction = expectedUtcMillis - host.appClockMillis();
        // A shift of 500 ms or more either way is material: at +1000 ms the prepared transmit is
        // discarded and post-transmit receive reset, at +300 ms both are kept and auto-arm is
        // skipped.
        boolean materially = Math.abs(correction) >= 500L;
        pendingClockFix = null;
        state.lock();
        // The only call here that marks the location physical and writes the own locator.
        host.updateGrid(location, "GPS lock", true, true);
        if (materially) {
            host.append("GPS corrected UTC by " + correction
                    + " ms. Future transmissions were realigned to the refreshed clock.");
            host.discardPreparedTransmit();
            host.resetPostTxReceive();
        }
        host.diagnostic("GPS clock correction applied between slots: correction="
                + correction + "ms sourceAge="
                + Math.max(0L, (nowElapsedNanos - location.getElapsedRealtimeNanos()) / 1_000_000L) + "ms");
        host.wakeReceiveLoop();
        host.refreshGridUi();
        host.renderWorkflow();
        host.renderDecodes();
        // Auto-arm runs last, after the receive loop is woken and the UI redrawn.
        if (materially) host.maybeAutoArmTransmit();
    }

    /**
     * The same checks requestGrid makes, but without prompting for permission.
     */
    private boolean refreshPrerequisitesAvailable() {
        return host.hasFineLocationPermission() && host.hasGpsHardware()
                && locationManager != null
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
