/*
 * Runs a receive-audio level calibration for a radio and publishes its progress through the
 * volatile state, status and changeCount fields. calibrate binary-searches the radio's receive
 * level for the loudest setting whose measured signal does not clip. It then confirms that level,
 * stepping down if needed, and on failure restores a prior level and records the error. Each run
 * is tied to a session id: startCalibration, reset and failCalibration write under this object's
 * lock, and checkConnection reports when the id or the WaitCondition stops holding between radio
 * writes.
 */
package unnamed;

import java.io.IOException;

public final class CalibrationController {
    /**
     * Identifies the current session; calibrate and failCalibration write state only while it
     * still equals their id, so a superseded run cannot overwrite newer status.
     */
    public volatile long sessionId;
    public volatile boolean calibrating;
    // 1 idle, 2 in progress, 3 calibrated, 4 failed
    public volatile int state;
    public volatile String status;
    /**
     * Not volatile; bumped under this object's lock with each state or status write, so a reader
     * can tell that a change happened.
     */
    public long changeCount;

    /**
     * Claims the session for id. update=true marks it in progress with a status naming the trimmed
     * radio label, or "radio" when the label is blank: " " gives "Setting radio USB receive audio
     * level". update=false leaves it idle with an empty status.
     */
    public final synchronized void startCalibration(long id, String radio, boolean update) {
        sessionId = id;
        state = update ? 2 : 1;
        status = update ? "Setting " + (radio.trim().isEmpty() ? "radio" : radio.trim())
                + " USB receive audio level" : "";
        changeCount++;
    }

    /**
     * Returns null without measuring when the radio lacks manual level control (after marking the
     * session idle) or reports a non-positive maximum level; otherwise returns the confirmed
     * result, or rethrows the failure after trying to restore a level.
     */
    public final CalibrationResult calibrate(
            long id, RadioControl2 radio, ActionDispatcher audio, WaitCondition current)
            throws IOException {
        LikelihoodProfile capabilities = radio.getCapabilities();
        if (!capabilities.manual) {
            startCalibration(id, radio.getModel().label, false);
            return null;
        }
        int max = radio.getMaxLevel();
        if (max <= 0) {
            SpotClient.raiseStateMessage(radio.getModel().label.concat(
                    " reported an invalid receive audio output range."));
            return null;
        }

        // Largest upward jump per search step, never below 1.
        int maximum = Math.max(1, radio.getMaxStep());
        boolean requiresSignal = radio.requiresValidSample();
        int currentLevel = radio.getOutputMax();
        boolean wasCalibrating = calibrating;
        // A repeat run starts one level step below the current output (current 40 and step 2 give
        // 38), clamped to 0..max; a first run starts at the current level.
        int startLevel = Math.max(0, Math.min(max,
                currentLevel - (wasCalibrating ? Math.max(1, radio.getLevelStep()) : 0)));
        // clipping is the lowest level known or assumed to clip. A first run on a radio needing a
        // valid sample may try levels up to max; otherwise the search cannot rise above
        // startLevel.
        int clipping = requiresSignal && !wasCalibrating ? max + 1 : startLevel + 1;
        int iterations = 0;
        int settled = 0;
        int silent = 0;
        int level = startLevel;
        SampleStats accepted = null;
        try {
            // search for the loudest level that does not clip
            while (true) {
                // Caps the search at nine measurements; the loop then falls back to the last
                // settled level.
                if (iterations >= 9) {
                    level = settled;
                    break;
                }
                SampleStats measured;
                boolean quiet;
                boolean clipped = false;
                try {
                    checkConnection(id, current);
                    int actual = radio.setReceiveLevel(level);
                    // A level the radio did not confirm is handled like any other measurement
                    // failure.
                    if (actual != level) {
                        throw new IllegalStateException(
                                "Radio confirmed receive audio level " + actual + " instead of " + level + ".");
                    }
                    measured = audio.measureSignal();
                    iterations++;
                    if (measured.sampleCount <= 0L) {
                        throw new IllegalStateException("USB receive audio returned no samples.");
                    }
                    // A radio that requires a valid sample treats an invalid one as too quiet;
                    // clipping is judged only on samples that are not quiet.
                    quiet = requiresSignal && !measured.isValid();
                    if (!quiet) {
                        clipped = measured.isComplete();
                    }
                } catch (Exception | LinkageError raised) {
                    // a failed measurement falls back to the last settled level
                    level = settled;
                    throw raised;
                }
                if (quiet) {
                    // Too quiet with no room left to raise the level is fatal.
                    if (level == max || clipping - level <= 1) {
                        throw new IllegalStateException(
                                "USB receive audio is too quiet to calibrate; tune to an active signal"
                                        + " or increase RF/AF gain and retry.");
                    }
                    // Raises by half the gap to the clipping bound, at least 1 and at most
                    // maximum, staying below clipping: level 40, clipping 101 and maximum 10 give
                    // min(100, 10 + 40) = 50.
                    int next = Math.min(
                            clipping - 1,
                            Math.min(maximum, Math.max(1, (clipping - level) / 2)) + level);
                    settled = level;
                    silent = settled;
                    level = next;
                    continue;
                }
                // A clipping level becomes the new upper bound and the search returns to the last
                // settled level; an unclipped one becomes the new lower bound and its sample is
                // kept.
                if (clipped) {
                    clipping = level;
                    level = settled;
                } else {
                    silent = level;
                    accepted = measured;
                }
                // Stops once max is reached or the clean and clipping bounds are adjacent.
                if (level == max || clipping - silent <= 1) {
                    break;
                }
                int distance = clipping - silent;
                // After a clip, bisects downward: silent 40 and clipping 50 give 45. After a clean
                // sample, climbs by half the gap capped by maximum: silent 40, clipping 101 and
                // maximum 10 give 50.
                int next = clipped
                        ? silent + distance / 2
                        : Math.min(
                                clipping - 1,
                                silent + Math.min(maximum, Math.max(1, distance / 2)));
                settled = level;
                level = next;
            }

            checkConnection(id, current);
            // No clean sample was accepted, so level 0 is the last resort and must give samples
            // that are valid and unclipped.
            if (accepted == null) {
                radio.setReceiveLevel(0);
                accepted = audio.measureSignal();
                iterations++;
                if (accepted.sampleCount <= 0L) {
                    throw new IllegalStateException("USB receive audio returned no samples.");
                }
                if (requiresSignal && !accepted.isValid()) {
                    throw new IllegalStateException(
                            "USB receive audio is too quiet to calibrate; tune to an active signal"
                                    + " or increase RF/AF gain and retry.");
                }
                if (accepted.isComplete()) {
                    throw new IllegalStateException(
                            "USB receive audio clips even at the minimum radio output level.");
                }
                level = 0;
            } else {
                // Re-applies the chosen level, because the last write may have been a level that
                // clipped.
                radio.setReceiveLevel(level);
            }
            int adjustment = 0;
            SampleStats confirmation;
            // Confirms headroom with fresh samples, stepping down by getLevelStep after each clip;
            // a clip after four adjustments, or a clip at level 0, fails.
            while (true) {
                confirmation = audio.measureSignal();
                iterations++;
                if (confirmation.sampleCount <= 0L) {
                    throw new IllegalStateException(
                            "USB receive audio returned no samples during level confirmation.");
                }
                if (requiresSignal && !confirmation.isValid()) {
                    throw new IllegalStateException(
                            "USB receive audio is too quiet to calibrate; tune to an active signal"
                                    + " or increase RF/AF gain and retry.");
                }
                if (!confirmation.isComplete()) {
                    break;
                }
                if (level == 0 || adjustment >= 4) {
                    throw new IllegalStateException(level == 0 ?
                            "USB receive audio clips even at the minimum radio output level." :
                            "USB receive audio did not retain clipping headroom after repeated"
                                    + " downward adjustments.");
                }
                int step = Math.max(1, radio.getLevelStep());
                level = Math.max(0, level - step);
                checkConnection(id, current);
                int actual = radio.setReceiveLevel(level);
                if (actual != level) {
                    throw new IllegalStateException(
                            "Radio confirmed receive audio level " + actual + " instead of " + level + ".");
                }
                adjustment++;
            }
            CalibrationResult result = new CalibrationResult(currentLevel, level, iterations, confirmation);
            // The result is returned even when the session has moved on; only the state writes are
            // skipped then.
            synchronized (this) {
                if (sessionId == id) {
                    state = 3;
                    status = result.describe();
                    calibrating = false;
                    changeCount++;
                }
                return result;
            }
        } catch (Exception | LinkageError measurement) {
            try {
                // Restores only while the session and connection still hold: the current level
                // when a clean sample was accepted, otherwise the original level, or startLevel on
                // a repeat run.
                if (sessionId == id && current.getAsBoolean()) {
                    int restore = currentLevel;
                    if (accepted == null) {
                        if (wasCalibrating) {
                            restore = startLevel;
                        }
                    } else {
                        restore = level;
                    }
                    radio.setReceiveLevel(restore);
                }
            } catch (Exception | LinkageError raised) {
                // The original failure stays the one rethrown; a restore failure is attached to it
                // as suppressed.
                if (raised != measurement) {
                    measurement.addSuppressed(raised);
                }
            } finally {
                // Runs even when restoring fails, so the session still records the failure
                // message.
                failCalibration(id, measurement.getMessage());
            }
            throw measurement;
        }
    }

    /**
     * Ignores a stale session id; a null or blank error gives the bare failure text.
     */
    public final synchronized void failCalibration(long id, String error) {
        if (sessionId != id) {
            return;
        }
        state = 4;
        status = error != null && !error.trim().isEmpty()
                ? "USB receive audio calibration failed: " + error.trim()
                : "USB receive audio calibration failed";
        changeCount++;
    }

    /**
     * Called before the radio writes in calibrate's search and confirmation; a switched session or
     * a false WaitCondition is passed to SpotClient.raiseStateMessage.
     */
    public final void checkConnection(long id, WaitCondition current) {
        if (sessionId != id || !current.getAsBoolean()) {
            SpotClient.raiseStateMessage("Radio connection changed during USB receive audio calibration.");
        }
    }

    /**
     * Starts a new idle session for id and clears calibrating, so the next calibrate call behaves
     * as a first run.
     */
    public final synchronized void reset(long id) {
        sessionId = id;
        state = 1;
        status = "";
        calibrating = false;
        changeCount++;
    }
}
