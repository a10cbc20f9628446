/*
 * Runs one of several background jobs, chosen by kind: releasing an audio track at a deadline,
 * capturing and decoding FT8 audio around 15-second periods, starting ClubLog and LoTW upload
 * work, refreshing NWS alerts, skipping a station, or persisting operating state. The deadline
 * field is reused as a deadline, generation, station id or operation id depending on kind, and
 * target is cast to the type that branch needs. Branches that report to the UI post runnables to
 * it rather than touching views on this thread.
 */
package unnamed;

import android.media.AudioDeviceInfo;
import android.media.AudioTrack;

import app.belleto.app.Ft8SyncDecoder;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.locks.ReentrantLock;

public final class BackgroundTask2 implements Runnable {
    public final int kind;
    public final long deadline;
    public final Object target;

    /**
     * Always builds a kind 0 task, which releases the given track once Clock.now() reaches
     * deadline.
     */
    public BackgroundTask2(long deadline, AudioTrack track) {
        this.kind = 0;
        this.deadline = deadline;
        this.target = track;
    }

    /**
     * kind picks the run branch, and any value other than 0 to 5 runs the default branch, which
     * casts target to OperatingStatePersister.
     */
    public BackgroundTask2(Object target, long deadline, int kind) {
        this.kind = kind;
        this.target = target;
        this.deadline = deadline;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                long releaseAt = this.deadline;
                AudioTrack track = (AudioTrack) this.target;

                try {
                    // Each pass sleeps at most 20 ms, so the release comes no more than about 20
                    // ms late and an interrupt is noticed between passes. An interrupted thread
                    // leaves without releasing the track.
                    while (!Thread.currentThread().isInterrupted()) {
                        long remaining = releaseAt - Clock.now();
                        if (remaining <= 0L) {
                            AlignmentWindow.release(track);
                            return;
                        }

                        Thread.sleep(Math.min(remaining, 20L));
                    }
                    return;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, which catching InterruptedException cleared, so
                    // the code running this task can still see it.
                    Thread.currentThread().interrupt();
                } catch (RuntimeException | LinkageError e) {
                }
                return;
            }
            case 1: {
                ClockController controller = (ClockController) this.target;
                long generation = this.deadline;

                Throwable error;
                try {
                    long now = controller.currentUtcMillis();
                    // A period more than 9000 ms old is skipped for the next one. With now 100000
                    // the floor is 90000, 10000 ms have passed, so periodStart becomes 105000 and
                    // captureStart 55000.
                    long periodStart = Math.floorDiv(now, 15000L) * 15000L;
                    if (now - periodStart > 9000L) {
                        periodStart += 15000L;
                    }

                    // captureStart plus 55000 equals periodStart plus 5000, the same point the
                    // timeout below measures to.
                    long captureStart = periodStart - 50000L;
                    // Subtracting -5000 adds it, so the timeout is the time until periodStart +
                    // 5000 plus 3000 ms of slack, never below 3000. With now 100000 and
                    // periodStart 105000 it is 105000 + 5000 - 100000 + 3000 = 13000.
                    long timeout = Math.max(3000L, periodStart - -5000L - now + 3000L);

                    AudioSample sample;
                    try {
                        ActivityBinding binding = (ActivityBinding) controller.statusSink.target;
                        AudioDeviceInfo device = binding.selectedReceiveDevice();
                        if (device == null) {
                            throw new IllegalStateException("No receive-audio device is selected.");
                        }

                        sample = binding.owner.rigPoller.readSample(device, captureStart, 55000L, timeout);
                    } catch (Exception readError) {
                        // Only an IOException gets the one retry. Any other exception, or an
                        // IOException after the generation went stale, reaches the outer catch and
                        // is posted as a failure.
                        if (!(readError instanceof IOException)) {
                            throw readError;
                        }
                        if (controller.isStaleGeneration(generation)) {
                            throw readError;
                        }

                        // Realign to the next period boundary and collect a longer window
                        now = controller.currentUtcMillis();
                        // Rounding now + 19999 down to a multiple of 15000 picks a boundary at
                        // least 5000 ms ahead, so captureStart is never earlier than now. Now
                        // 100000 gives 105000 - 5000 = 100000, and now 101000 gives 120000 - 5000
                        // = 115000.
                        captureStart = Math.floorDiv(now + 19999L, 15000L) * 15000L - 5000L;
                        controller.alignmentStatus = "Collecting three fresh FT8 periods (up to about one minute)";
                        SessionAdapter sink = controller.statusSink;
                        DispatchRunnable4 statusUpdate = new DispatchRunnable4(11, sink);
                        ((ActivityBinding) sink.target).post(statusUpdate);
                        ActivityBinding binding = (ActivityBinding) controller.statusSink.target;
                        AudioDeviceInfo device = binding.selectedReceiveDevice();
                        if (device == null) {
                            throw new IllegalStateException("No receive-audio device is selected.");
                        }

                        // The retry allows 75000 instead of the computed timeout. If it fails too,
                        // its exception goes to the outer catch.
                        sample = binding.owner.rigPoller.readSample(device, captureStart, 55000L, 75000L);
                    }

                    // A capture that finishes after the generation went stale is dropped without
                    // posting any result or failure.
                    if (controller.isStaleGeneration(generation)) {
                        return;
                    }

                    controller.alignmentStatus = "Decoding coarse FT8 phase hypotheses";
                    SessionAdapter sink = controller.statusSink;
                    DispatchRunnable4 statusUpdate = new DispatchRunnable4(11, sink);
                    ((ActivityBinding) sink.target).post(statusUpdate);
                    Ft8SyncDecoder decoder = controller.eventLog;
                    // The decoder's result goes back to the UI as a UiUpdate with mode 0, while
                    // any failure below is posted as a UiUpdate with mode 1 carrying the
                    // throwable.
                    ItemList result = decoder.decodeBest(sample, captureStart, Math.max(0, 0), new RetuneTask(controller, generation, 2));
                    SessionAdapter resultSink = controller.statusSink;
                    UiUpdate completion = new UiUpdate(controller, generation, result, 0);
                    ((ActivityBinding) resultSink.target).post(completion);
                    return;
                } catch (Exception e) {
                    error = e;
                } catch (LinkageError e) {
                    error = e;
                }

                SessionAdapter sink = controller.statusSink;
                UiUpdate failure = new UiUpdate(controller, generation, error, 1);
                ((ActivityBinding) sink.target).post(failure);
                return;
            }
            case 2: {
                ClubLogUploader uploader = (ClubLogUploader) this.target;
                long generation = this.deadline;
                // uploadLock is static, so this step runs under one lock shared by every
                // ClubLogUploader, and the finally block releases it even after a failure.
                ReentrantLock lock = ClubLogUploader.uploadLock;
                lock.lock();

                try {
                    uploader.scheduleUploadSync(generation);
                    uploader.refreshStatus();
                    // These checks read uploadStatus only after refreshStatus has run. An inactive
                    // status with pending items only logs the count.
                    if (!uploader.uploadStatus.active && uploader.uploadStatus.pendingCount > 0) {
                        uploader.appLogger.logPending(uploader.uploadStatus.pendingCount);
                    }

                    // Draining needs an active status, pending items and configuration all at
                    // once.
                    if (uploader.uploadStatus.active && uploader.uploadStatus.pendingCount > 0 && uploader.isConfigured()) {
                        uploader.scheduleDrain();
                    }

                    if (uploader.uploadStatus.active && uploader.isConfigured()) {
                        uploader.markPendingReview(uploader.uploadStatus.callsign);
                    }
                } catch (GeneralSecurityException e) {
                    // Credential errors go to their own handler. Other runtime and linkage errors
                    // are logged by class name only.
                    uploader.handleCredentialFailure(e);
                } catch (RuntimeException | LinkageError e) {
                    uploader.appLogger.log("CLUBLOG|event=STARTUP_FAILED|error=" + e.getClass().getSimpleName());
                } finally {
                    lock.unlock();
                }
                return;
            }
            case 3: {
                LotwUploadManager manager = (LotwUploadManager) this.target;
                long generation = this.deadline;

                Throwable error;
                try {
                    // The delivery state is loaded first because both markDelivered and the report
                    // worker use its station.
                    LotwDeliveryState state = manager.stateStore.loadDeliveryState();
                    manager.qsoDao.markDelivered(generation, state.station);
                    manager.scheduleReport(generation);
                    manager.refreshStatusMap();
                    if (manager.summary.enabled && manager.summary.pending > 0) {
                        manager.workScheduler.schedule();
                    }

                    manager.enqueueReportWorker(state.station);
                    return;
                } catch (GeneralSecurityException e) {
                    error = e;
                } catch (RuntimeException e) {
                    error = e;
                } catch (LinkageError e) {
                    error = e;
                }

                // Any failure stops the remaining steps, and only the exception's class name is
                // logged.
                manager.logger.publish("LOTW|event=STARTUP_FAILED|error=" + error.getClass().getSimpleName());
                return;
            }
            case 4: {
                NwsAlertPresenter presenter = (NwsAlertPresenter) this.target;
                long generation = this.deadline;
                ActionConsumer3 errorSink = presenter.errorSink;

                NwsAlertSet alerts;
                String statusText;
                try {
                    alerts = presenter.scheduler.fetchWeatherAlerts(Clock.nowSupplier.getAsLong());
                    // An empty status string marks success. On failure alerts is null and the
                    // status carries the unavailable text.
                    statusText = "";
                } catch (Exception | LinkageError e) {
                    // Reporting sits in its own try so that a failing error sink cannot stop the
                    // completion post below.
                    try {
                        errorSink.accept("NWS alert refresh failed: " + e);
                    } catch (RuntimeException | LinkageError ignored) {
                    }

                    alerts = null;
                    statusText = "NWS alerts unavailable";
                }

                try {
                    AlertSchedulerWrapper poster = presenter.wrapper;
                    // The completion is posted whether the fetch worked or not, carrying this
                    // generation so the presenter can match it.
                    TaskRunnable6 completion = new TaskRunnable6(presenter, generation, alerts, statusText, 6);
                    poster.resource.post(completion);
                    return;
                } catch (RuntimeException | LinkageError e) {
                    try {
                        errorSink.accept("NWS alert completion dispatch failed: " + e);
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
                return;
            }
            case 5: {
                QsoActionPanel panel = (QsoActionPanel) this.target;
                // Here deadline carries a station id, which is passed unchanged to skipStation.
                long stationId = this.deadline;
                ((RuntimeServiceHub) ((CqTransmitBridge) panel.callsignStore).host.bridge.activity.controllers.runtimeHub).skipStation(stationId);
                return;
            }
            default: {
                OperatingStatePersister persister = (OperatingStatePersister) this.target;
                long operationId = this.deadline;
                long pendingAt;
                synchronized (persister) {
                    // Under the lock the task claims the pending timestamp by reading persistedAt
                    // and zeroing it. A phase other than 1 or a different operationId means this
                    // task is outdated, so it leaves without touching any flag.
                    if (persister.phase != 1 || operationId != persister.operationId) {
                        return;
                    }
                    pendingAt = persister.persistedAt;
                    persister.persistedAt = 0L;
                    // Nothing was pending, so the pending flag is cleared and no write happens.
                    if (pendingAt <= 0L) {
                        persister.persistPending = false;
                        return;
                    }
                }

                boolean saved;
                try {
                    // The save runs outside the monitor, so other threads can record new requests
                    // into persistedAt while it writes.
                    persister.fallbackStore.save(persister.radioPort.snapshotEntries(pendingAt));
                    saved = true;
                } catch (RuntimeException | LinkageError e) {
                    // Logging failures are swallowed so that a broken logger cannot skip the
                    // bookkeeping below.
                    String message = "Operating state persistence failed: " + OperatingStatePersister.describeError(e);
                    try {
                        ((MainActivityBridge) persister.logger.target).logByKind(message);
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                    saved = false;
                }

                long currentId;
                synchronized (persister) {
                    currentId = persister.operationId;
                    // If the operation changed during the save, this task leaves without recording
                    // lastWriteMillis or clearing any flag.
                    if (operationId != currentId) {
                        return;
                    }

                    if (saved) {
                        // lastWriteMillis moves only on success, so a failed save leaves the
                        // previous value.
                        persister.lastWriteMillis = pendingAt;
                    }

                    if (persister.phase != 1) {
                        persister.persistPending = false;
                        return;
                    }

                    // persistedAt above zero here means a request arrived during the save. In that
                    // case persistPending stays true and persistOperation starts another round.
                    if (persister.persistedAt <= 0L) {
                        persister.persistPending = false;
                        return;
                    }
                }

                persister.persistOperation(currentId);
                return;
            }
        }
    }
}
