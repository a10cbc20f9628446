/*
 * Dispatches on id for three jobs on the main activity. run tears down one activity-owned
 * component chosen by id, log shows a failure message through the activity UI with wording chosen
 * by id, and feedAudio updates decaying audio levels under the level object's lock before
 * forwarding the samples to the waterfall view.
 */
package unnamed;

import app.belleto.app.MainActivity;

public final class MainActivityTask2 implements ThrowingRunnable, ErrorLogger {

    public final MainActivity activity;
    public final int id;

    public MainActivityTask2(MainActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // Id 0 closes the status binder, 1 stops the route switcher, 2 disposes the waterfall and
        // any other id closes the TX meter dialog; each case checks for null, so run does nothing
        // for a component that was never created.
        switch (this.id) {
            case 0: {
                StationStatusBinder profile = activity.stationStatusBinder;
                if (profile != null) {
                    profile.close();
                }
                return;
            }

            case 1:
                AudioRouteSwitcher switcher = activity.routeSwitcher;
                if (switcher != null) {
                    switcher.stop();
                }
                return;

            case 2: {
                WaterfallView waterfallView = activity.panels.waterfall;
                if (waterfallView == null) return;
                WaterfallView view = waterfallView;

                // The disposed flag is checked and set under the view's lock, so a second run
                // returns early and the teardown below runs at most once.
                synchronized (view.lock) {
                    if (view.disposed) return;
                    view.disposed = true;
                    view.stopped = false;
                    view.analyzing = false;
                }

                // A null token removes every pending callback and message; the analysis loop is
                // then closed and the executor is interrupted through shutdownNow.
                view.mainHandler.removeCallbacksAndMessages(null);
                view.analysisLoop.close();
                view.analysisExecutor.shutdownNow();
                return;
            }

            default:
                TxMeterDialog dialog = activity.panels.txMeterDialog;
                if (dialog != null) {
                    dialog.close();
                }
        }
    }

    @Override
    public void log(String taskName, Throwable t) {
        // For example, an IOException with message "timeout" becomes "IOException: timeout".
        String message = t.getClass().getSimpleName() + ": " + t.getMessage();
        switch (this.id) {
            // Only id 5 words the failure as a background task; every other id words it as a
            // network task.
            case 5: {
                ((ActivityBinding) activity.controllers.ui).showMessage("Background task '" + taskName + "' failed: " + message);
                return;
            }

            default: {
                ((ActivityBinding) activity.controllers.ui).showMessage("Network task '" + taskName + "' failed: " + message);
                return;
            }
        }
    }


    public void feedAudio(short[] samples, int sampleCount) {
        AudioLevelSettings level = activity.audioLevels;
        synchronized (level) {
            // A zero or negative sampleCount leaves both levels unchanged.
            if (sampleCount > 0) {
                long available = sampleCount;
                int start = AudioLevelSettings.clamp(0, 0, samples.length);
                // end is capped at the array length, so 1500 requested samples from a 1000-element
                // array stop at 1000.
                int end = (int) Math.min(samples.length, start + available);
                if (end > start) {
                    double sum = 0;
                    int peak = 0;
                    int i = start;
                    while (i < end) {
                        short sample = samples[i];
                        peak = Math.max(peak, Math.abs(sample));
                        sum += sample * sample;
                        i++;
                    }

                    // Root mean square: the square root of the mean of the squared samples.
                    sum = Math.sqrt(sum / (end - start));
                    // Levels are scaled to full scale by 32768 and decay by a factor of 0.82 per
                    // call unless the new reading is higher; for example, a previous 0.5 and a new
                    // 0.1 give max(0.1, 0.41) = 0.41.
                    level.averageLevel = Math.max(sum / 32768.0, level.averageLevel * 0.82);
                    level.peakLevel = Math.max(peak / 32768.0, level.peakLevel * 0.82);
                }
            }
        }

        // The waterfall is fed after the level lock is released.
        WaterfallView view2 = activity.panels.waterfall;
        if (view2 != null) {
            view2.submitSamples(samples, 0, sampleCount, 48000, true, false, false);
        }
    }
}
