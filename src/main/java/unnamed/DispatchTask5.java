/*
 * Runs one of several small jobs chosen by taskId, and each case casts target to the type that job
 * needs, so the id and target must be created as a matching pair. Case 4 streams a sweep carrier
 * through an AudioTrack pinned to one output device and reports back only through the player's
 * fields and its two latches. Case 7 polls a clock, follows the current action plan slot by slot
 * and reschedules itself. Case 0 drains queued map-camera saves into preferences; the other cases
 * refresh or switch views, load geography or show an alert.
 */
package unnamed;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;

import app.belleto.app.MainActivity;

import java.io.IOException;

public final class DispatchTask5 implements Runnable {
    /**
     * Picks the branch in run(); any value other than 0 to 7 goes to the default branch.
     */
    public final int taskId;
    /**
     * Receiver of the job; its runtime type must match what the taskId branch casts it to, or
     * run() throws ClassCastException.
     */
    public final Object target;

    public DispatchTask5(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }

    /**
     * Reports errors by storing them in the player's failure field instead of throwing, and counts
     * down startedLatch and stoppedLatch in every outcome, so a thread waiting on them is released
     * whether the carrier ran or failed.
     */
    private final void runSweepCarrier() {
        SweepCarrierPlayer contestRule = (SweepCarrierPlayer) this.target;
        Thread thread = null;
        AudioTrack built2 = null;
        try {
            AudioDeviceInfo audioDevice = contestRule.audioDevice;
            // Channel mask 12 is Android's stereo output and encoding 2 is 16-bit PCM, so each
            // frame is 4 bytes at 48 kHz; zero or a negative error code aborts before any track
            // exists.
            int minBufferSize = AudioTrack.getMinBufferSize(48000, 12, 2);
            if (minBufferSize <= 0) {
                throw new IOException("AudioTrack.getMinBufferSize failed: " + minBufferSize);
            }
            AudioFormat format = new AudioFormat.Builder().setSampleRate(48000).setChannelMask(12).setEncoding(2).build();
            // Usage 1, content type 2 and transfer mode 1 are media, music and streaming, so the
            // writes below block as the buffer fills.
            built2 = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build()).setAudioFormat(format).setBufferSizeInBytes(SweepCarrierPlayer.minBufferBytes(minBufferSize)).setTransferMode(1).build();
            // State 1 is STATE_INITIALIZED; a track that failed to initialise, or a device the
            // platform refuses to prefer, stops the sweep before anything plays.
            if (built2.getState() != 1 || !built2.setPreferredDevice(audioDevice)) {
                throw new IOException("Android rejected the selected USB transmit audio path.");
            }
            // Dividing the byte size by 4, the bytes in one stereo 16-bit frame, converts it to
            // frames before the resize.
            SweepCarrierPlayer.checkBufferFrames(built2.setBufferSizeInFrames(SweepCarrierPlayer.minBufferBytes(minBufferSize) / 4));
            built2.setVolume(AudioTrack.getMaxVolume());
            // Started before play() and interrupted in the finally block; as a daemon it cannot
            // keep the process alive if that interrupt is never reached.
            thread = new Thread(new CarrierTask(7, contestRule, built2), "swr-sweep-carrier-deadline");
            thread.setDaemon(true);
            thread.start();
            built2.play();
            // A zero-filled block is written first so audio is flowing before the routed device is
            // checked; the returned counts are summed and logged as frames.
            long timeOf = contestRule.writeSweepAudio(built2, new short[480]);
            AudioDeviceInfo routedDevice = built2.getRoutedDevice();
            if (routedDevice == null || routedDevice.getId() != audioDevice.getId()) {
                throw new IOException("Sweep carrier left the selected USB transmit audio path.");
            }
            SweepCarrierPlayer.checkBufferFrames(built2.getBufferSizeInFrames());
            contestRule.logEvent("SWR_SWEEP|event=AUDIO_BUFFER|minimumBytes=" + minBufferSize + "|bufferFrames=" + built2.getBufferSizeInFrames() + "|capacityFrames=" + built2.getBufferCapacityInFrames());
            // The status snapshot and the verified flag are set only after the route and buffer
            // checks pass.
            contestRule.carrierStatus = contestRule.reporter.currentStatus();
            contestRule.carrierVerified = true;
            // The ramp built with true goes before the steady tone, and the one built with false
            // goes after the stop.
            long timeOf2 = timeOf + contestRule.writeSweepAudio(built2, SweepCarrierPlayer.buildRampedSweep(true));
            // Waiters on startedLatch resume only once the route is confirmed and the ramp is
            // queued; the finally block counts it down again, which a CountDownLatch ignores once
            // it has reached zero.
            contestRule.startedLatch.countDown();
            short[] carrierTone = SweepCarrierPlayer.buildCarrierTone();
            // Each tone block is followed by a route and buffer check, so a device change is
            // caught within one block.
            while (!contestRule.stopRequested && contestRule.beforeHardDeadline()) {
                timeOf2 += contestRule.writeSweepAudio(built2, carrierTone);
                AudioDeviceInfo routedDevice2 = built2.getRoutedDevice();
                if (routedDevice2 == null || routedDevice2.getId() != audioDevice.getId()) {
                    throw new IOException("Sweep carrier left the selected USB transmit audio path.");
                }
                SweepCarrierPlayer.checkBufferFrames(built2.getBufferSizeInFrames());
            }
            // Leaving the loop without a stop request means the hard deadline ended it, which
            // counts as a failure.
            if (!contestRule.stopRequested) {
                throw new IOException("Sweep carrier reached its hard deadline.");
            }
            long timeOf3 = timeOf2 + contestRule.writeSweepAudio(built2, SweepCarrierPlayer.buildRampedSweep(false));
            // Receives the total frame count so playback can be drained up to the last written
            // frame.
            contestRule.drainPlayback(timeOf3, built2);
            contestRule.logEvent("SWR_SWEEP|event=AUDIO_COMPLETE|frames=" + timeOf3 + "|route=" + AlignmentWindow.describe(audioDevice));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            contestRule.failure = new IOException("Sweep carrier was interrupted.", e);
        } catch (IOException e) {
            contestRule.failure = e;
        } catch (Exception | LinkageError th) {
            String message = th.getMessage();
            // Uses the trimmed message, or the class's simple name when the message is null or
            // blank.
            contestRule.failure = new IOException("Sweep carrier failed: " + (message != null && !message.trim().isEmpty() ? message.trim() : th.getClass().getSimpleName()), th);
        } finally {
            // Runs in this order: release start waiters, stop the deadline thread, silence and
            // release the track, then count down stoppedLatch last, so a stopped waiter already
            // sees any failure that was stored.
            contestRule.startedLatch.countDown();
            if (thread != null) {
                thread.interrupt();
            }
            if (built2 != null) {
                try {
                    built2.pause();
                    built2.flush();
                } catch (RuntimeException | LinkageError unused) {
                }
                try {
                    built2.release();
                } catch (RuntimeException | LinkageError th) {
                    // A release error is stored only when no earlier failure was recorded, so the
                    // first cause is kept.
                    if (contestRule.failure == null) {
                        contestRule.failure = new IOException("Sweep carrier audio release failed.", th);
                    }
                }
            }
            contestRule.stoppedLatch.countDown();
        }
    }

    @Override
    public final void run() {
        // Only case 0 loops, and because its loop exits only by return, control never falls
        // through into case 1.
        int id = this.taskId;
        switch (id) {
            case 0: {
                BackgroundWorker backgroundWorker = (BackgroundWorker) this.target;
                while (true) {
                    MapCamera mapCam;
                    // The started flag is read and cleared under the lock, so a camera queued
                    // during the save below sets it again and is written on the next pass; the
                    // task exits only when nothing new is queued.
                    synchronized (backgroundWorker.lock) {
                        if (!backgroundWorker.started) {
                            backgroundWorker.pending = false;
                            return;
                        }
                        mapCam = backgroundWorker.cachedSetting;
                        backgroundWorker.started = false;
                    }
                    // The map-viewport hub: its target is the map preferences, its collaborator the
                    // status log.
                    RuntimeServiceHub settings = backgroundWorker.settings;
                    StatusLog statusLog = (StatusLog) settings.collaborator;
                    if (mapCam != null) {
                        double zoom = mapCam.zoom;
                        double longitude = mapCam.longitude;
                        double latitude = mapCam.latitude;
                        // A null camera or any non-finite value skips storage and reaches the
                        // invalid-values report below.
                        if (Double.isFinite(latitude) && Double.isFinite(longitude) && Double.isFinite(zoom)) {
                            try {
                                // The doubles are stored as raw long bits because
                                // SharedPreferences has no double type; commit() writes
                                // synchronously and returns false on failure.
                                if (!((SharedPreferences) settings.target).edit().putLong("lat", Double.doubleToRawLongBits(latitude)).putLong("lon", Double.doubleToRawLongBits(longitude)).putLong("zoom", Double.doubleToRawLongBits(zoom)).putBoolean("user", mapCam.locked).commit()) {
                                    statusLog.report("Spots map viewport was not saved: storage is unavailable.");
                                }
                            } catch (RuntimeException | LinkageError e8) {
                                String message = e8.getMessage();
                                if (message == null || message.trim().isEmpty()) {
                                    message = e8.getClass().getSimpleName();
                                }
                                statusLog.report("Spots map viewport was not saved: ".concat(message));
                            }
                            // Goes straight back to check for a newer camera after one save
                            // attempt, successful or not.
                            continue;
                        }
                    }
                    statusLog.report("Spots map viewport was not saved: values are invalid.");
                }
            }
            case 1:
                ((SpotsController) this.target).refreshAll();
                return;
            case 2: {
                // The target is the activity whose operating views show the spots.
                MainViewHolder mViw = ((MainActivity) this.target).views;
                WorkspaceController mWorkspaceController = mViw.mapLayer;
                // Switches the workspace to the spots page when a workspace controller exists,
                // otherwise refreshes the meter model in place.
                if (mWorkspaceController != null) {
                    mWorkspaceController.switchTo(PageType.SPOTS);
                } else {
                    mViw.meterModel.refreshAll();
                }
                return;
            }
            case 3: {
                GeographyLoader loadTask = (GeographyLoader) this.target;
                try {
                    Geography geography = loadTask.source.loadDataTables();
                    // The sink is called only after a successful load; on failure the error is
                    // only logged, and a failure of the logger itself is ignored.
                    loadTask.sink.acceptStationData(geography);
                    return;
                } catch (Exception | LinkageError e9) {
                    String message = "Station geography load failed: " + GeographyLoader.describe(e9);
                    try {
                        loadTask.log.log(message);
                    } catch (RuntimeException | LinkageError unused12) {
                    }
                    return;
                }
            }
            case 4:
                runSweepCarrier();
                return;
            case 5: {
                Panel handler = (Panel) this.target;
                Dialog dialog = handler.dialog;
                // Does nothing once the dialog is gone; while it is shown, the UI is refreshed and
                // the dismissListener runnable is posted 250 ms later.
                if (dialog != null && dialog.isShowing()) {
                    handler.refreshUi();
                    handler.executor.postDelayed(handler.dismissListener, 250L);
                }
                return;
            }
            case 6:
                ((TransmitStopAlert) this.target).showStopAlert();
                return;
            case 7: {
                IdleWatcher panels = (IdleWatcher) this.target;
                // Returns without rescheduling once the watcher is no longer scheduled.
                if (!panels.scheduled) {
                    return;
                }
                long timeOf;
                try {
                    timeOf = panels.clock.getAsLong();
                } catch (RuntimeException | LinkageError th) {
                    // A failing clock takes the same fallback used throughout this case: count a
                    // post, flush pending work and poll again in 1000 ms.
                    panels.postCount.incrementAndGet();
                    panels.flushPending();
                    panels.schedulePoll(1000L);
                    return;
                }
                panels.finishPending(timeOf);
                panels.tracker.stopBefore(panels.deadline.get());
                ActionPlan lookupKey;
                long current;
                // Set when the clock moved between the two reads.
                boolean clockChanged = false;
                // The clock is read a second time after fetching the latest plan; if it moved,
                // pending work is finished up to the new time and flushed before the plan is used.
                try {
                    lookupKey = (ActionPlan) panels.latestState.get();
                    current = panels.clock.getAsLong();
                    if (current != timeOf) {
                        clockChanged = true;
                        panels.postCount.incrementAndGet();
                        panels.finishPending(current);
                        panels.flushPending();
                    }
                } catch (RuntimeException | LinkageError th) {
                    panels.postCount.incrementAndGet();
                    panels.flushPending();
                    panels.schedulePoll(1000L);
                    return;
                }
                if (lookupKey != null) {
                    FtMode mode = lookupKey.mode;
                    if (mode != null && current >= 0L) {
                        try {
                            // Start of the current slot, for example a current time of 31000 with
                            // a 15000 ms slot gives floorDiv 2 and an aligned time of 30000.
                            long aligned = Math.floorDiv(current, mode.slotMillis) * mode.slotMillis;
                            long lastSeen = panels.lastSeen;
                            // The first poll, or a step forward of at most one slot, counts as
                            // continuous and forces a flush only when the plan changed; with
                            // lastSeen 30000 and current 46000 the 16000 ms gap exceeds 15000 and
                            // flushes.
                            if (lastSeen < 0L || current >= lastSeen && current - lastSeen <= lookupKey.mode.slotMillis) {
                                ActionPlan lastState = panels.lastState;
                                if (lastState != null && !IdleWatcher.isSameState(lastState, lookupKey)) {
                                    panels.postCount.incrementAndGet();
                                    panels.flushPending();
                                }
                            } else {
                                panels.postCount.incrementAndGet();
                                panels.flushPending();
                            }
                            // An opportunity is recorded only when the plan has a type and an
                            // operator and the parity of the slot index, 2 in the example above,
                            // matches that operator.
                            if (lookupKey.type != null && lookupKey.operator != null && BelletoUtils.parityOf(Math.floorDiv(aligned, lookupKey.mode.slotMillis)) == lookupKey.operator) {
                                long offsetMs = lookupKey.startedAt;
                                if (offsetMs >= 0L) {
                                    String message = lookupKey.message;
                                    if (message != null) {
                                        Opportunity canonicalOpportunityId = new Opportunity(panels.origin, lookupKey.type, lookupKey.mode, aligned, offsetMs, message);
                                        // Equality with the pending opportunity keeps repeated
                                        // polls within one slot from adding it twice.
                                        if (!canonicalOpportunityId.equals(panels.pending)) {
                                            RetryScheduler f = panels.tracker;
                                            TxOutcome status = lookupKey.result;
                                            f.add(canonicalOpportunityId, current, status == null ? TxOutcome.UNKNOWN : status, false);
                                            panels.pending = canonicalOpportunityId;
                                            if (clockChanged) {
                                                // If the clock moved mid-poll, the new entry is
                                                // stopped at once at the current time.
                                                panels.tracker.stopEntry(canonicalOpportunityId, current);
                                            }
                                        }
                                    }
                                }
                            }
                            // A safety hold needs nothing pending, the deadline still at
                            // Long.MAX_VALUE, the same non-negative stamp and state as the
                            // previous poll, and the current time equal to the pending
                            // opportunity's deadline.
                            if (panels.pendingCount.get() == 0 && panels.deadline.get() == Long.MAX_VALUE && panels.pending != null) {
                                ActionPlan appState = panels.lastState;
                                if (appState != null) {
                                    long expiresAt = lookupKey.stamp;
                                    if (expiresAt >= 0L && expiresAt == appState.stamp && IdleWatcher.isSameState(appState, lookupKey) && panels.lastSeen == panels.pending.minTime && current == IdleWatcher.deadlineOf(panels.pending)) {
                                        panels.tracker.markSafetyHold(panels.pending, current);
                                    }
                                }
                            }
                            panels.tracker.emitPendingState(current);
                            // Saved for the next poll's continuity and plan-change checks.
                            panels.lastState = lookupKey;
                            panels.lastSeen = current;
                            long halfWindowMs = aligned + BelletoUtils.getSlotHalfWindow(lookupKey.mode) - 400L;
                            FtMode slotMode = lookupKey.mode;
                            long nextSlot = (Math.floorDiv(current, slotMode.slotMillis) + 1L) * slotMode.slotMillis;
                            // Waits until the next slot boundary, or until the earlier point 400
                            // ms before the half-window mark while that point is still ahead, with
                            // a minimum of 1 ms; for example, at 31000 with a 15000 ms slot and
                            // that point already passed, the delay is 45000 − 31000 = 14000.
                            panels.schedulePoll(Math.max(1L, (halfWindowMs > current ? Math.min(nextSlot, halfWindowMs) : nextSlot) - current));
                            return;
                        } catch (RuntimeException | LinkageError th4) {
                            panels.postCount.incrementAndGet();
                            panels.flushPending();
                            panels.schedulePoll(1000L);
                            return;
                        }
                    }
                }
                // Reached with no plan, a plan without a mode, or a negative time.
                panels.postCount.incrementAndGet();
                panels.flushPending();
                panels.schedulePoll(1000L);
                return;
            }
            default:
                // Kind 8 (DecodeClassifier's call strip): the target is the strip's ReferenceListUpdater,
                // whose holder views reach the activity as ActionConsumer3 kind 26 does; the
                // activity's runtime hub redraws the decodes.
                ((RuntimeServiceHub) ((MainActivity) ((AppSupport) ((MainViewHolder) ((ReferenceListUpdater) this.target).holder).clockPanel.support).primary).services.runtime).showDecodes();
                return;
        }
    }
}
