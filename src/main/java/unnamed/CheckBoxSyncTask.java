/*
 * Keeps the space-weather check boxes, the alert presenter and the poll task in step with stored
 * preferences, once a minute. A run does its work only while active is set and the owner has
 * autoRefresh on. It copies the preference pair into the enabled boxes and starts or stops the
 * alert presenter and poll task when a value changed. It then refreshes spots, runs the station
 * callback, throttles the two refreshes and reschedules itself 60 s later. A run that skips its
 * body schedules nothing, so clearing either flag ends the chain. The one-element arrays hold the
 * last values applied and are shared with whoever built this task.
 */
package unnamed;

import android.widget.CheckBox;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class CheckBoxSyncTask implements Runnable {
    public final SpotsController owner;
    public final AtomicBoolean active;
    public final SpaceWeatherPanel checkBoxes;
    public final boolean[] lastEnabled;
    public final NwsAlertPresenter scheduler;
    public final DispatchingConsumer3 sink;
    public final AtomicReference pending;
    public final MapView listener;
    public final boolean[] lastRequested;
    public final PollTask timer;
    public final StationUpdateTask callback;

    public CheckBoxSyncTask(SpotsController spotsController, AtomicBoolean atomicBoolean, SpaceWeatherPanel spaceWeatherPanel, boolean[] zArr, NwsAlertPresenter nwsAlertPresenter, DispatchingConsumer3 dispatchingConsumer3, AtomicReference atomicReference, MapView mapView, boolean[] zArr2, PollTask pollTask, StationUpdateTask stationUpdateTask) {
        this.owner = spotsController;
        this.active = atomicBoolean;
        this.checkBoxes = spaceWeatherPanel;
        this.lastEnabled = zArr;
        this.scheduler = nwsAlertPresenter;
        this.sink = dispatchingConsumer3;
        this.pending = atomicReference;
        this.listener = mapView;
        this.lastRequested = zArr2;
        this.timer = pollTask;
        this.callback = stationUpdateTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.active.get() && this.owner.autoRefresh) {
            FlagPair pair = (FlagPair) this.owner.preferencesStore.listener;
            SpaceWeatherPanel checkBoxes = this.checkBoxes;
            CheckBox radarCheck = checkBoxes.radarCheck;
            CheckBox alertsCheck = checkBoxes.alertsCheck;
            // expanded is true only while the boxes are set here, and the finally resets it even
            // if a setChecked call throws.
            checkBoxes.expanded = true;
            try {
                if (alertsCheck.isEnabled()) {
                    alertsCheck.setChecked(pair.first);
                }
                if (radarCheck.isEnabled()) {
                    radarCheck.setChecked(pair.second);
                }
            } finally {
                checkBoxes.expanded = false;
            }
            // Acting only on a change keeps repeated runs from registering the listener again or
            // clearing overlays again. Turning alerts off also drops the pending value and both
            // overlay paths.
            boolean[] zArr = this.lastEnabled;
            boolean z2 = zArr[0];
            boolean z3 = pair.first;
            if (z2 != z3) {
                zArr[0] = z3;
                NwsAlertPresenter nwsAlertPresenter = this.scheduler;
                if (z3) {
                    nwsAlertPresenter.setListener(this.sink);
                } else {
                    nwsAlertPresenter.reset();
                    this.pending.set(null);
                    this.listener.setOverlayPaths(null, null);
                }
            }
            boolean[] zArr2 = this.lastRequested;
            boolean z4 = zArr2[0];
            boolean z5 = pair.second;
            if (z4 != z5) {
                zArr2[0] = z5;
                this.timer.setEnabled(z5);
            }
            SpotsController spotsController = this.owner;
            spotsController.spotsStore.refresh(spotsController.host.currentState());
            this.callback.run();
            if (this.lastEnabled[0]) {
                NwsAlertPresenter nwsAlertPresenter2 = this.scheduler;
                if (!nwsAlertPresenter2.closed && nwsAlertPresenter2.listener != null && !nwsAlertPresenter2.refreshing) {
                    long jAsLong = Clock.source.getAsLong();
                    long j = nwsAlertPresenter2.lastCheckTime;
                    // A refresh runs when no check has run yet, when the clock reads earlier than
                    // the last check, or after 60 s. For example, last 1_000_000 and now 1_050_000
                    // differ by 50_000, so that run is skipped.
                    if (j <= 0 || jAsLong < j || jAsLong - j >= 60000) {
                        nwsAlertPresenter2.scheduleRefresh();
                    }
                }
            }
            PollTask pollTask = this.timer;
            if (!pollTask.stopped && pollTask.enabled && pollTask.visible) {
                long jAsLong2 = Clock.source.getAsLong();
                long j2 = pollTask.lastRefresh;
                // This is a five-minute throttle. lastRefresh is stamped before the refresh is
                // queued, and reschedule(false) runs on every visible pass whether or not a
                // refresh ran.
                if (jAsLong2 < j2 || jAsLong2 - j2 >= 300000) {
                    pollTask.lastRefresh = jAsLong2;
                    pollTask.presenter.scheduleRefresh();
                }
                pollTask.reschedule(false);
            }
            this.owner.scheduler.schedule(this, 60000L);
        }
    }
}
