/*
 * Routes SeekBar progress changes to one of three behaviours chosen by the constructor's mode,
 * with host and callback cast to different types in each branch. Mode 1 turns the slider position
 * into port settings and pushes them to a settings view. Mode 0 sets an automation level, but
 * holds back a user move to position 2 behind a confirmation notice. Any other mode maps the
 * slider to a spot time window, saves it to preferences, prunes buffered reports and refreshes the
 * spot display. The touch start and stop callbacks only read the mode.
 */
package unnamed;

import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.ArrayList;

public final class SeekBarModeListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * Selects the branch in onProgressChanged; host and callback must be the types that branch
     * casts to, or the first progress change throws ClassCastException.
     */
    public final int mode;
    public final Object host;
    public final Object callback;

    public SeekBarModeListener(int mode, Object host, Object callback) {
        this.mode = mode;
        this.host = host;
        this.callback = callback;
    }

    private final void handleBarC(SeekBar seekBar) {
    }

    private final void handleBarB(SeekBar seekBar) {
    }

    private final void handleBarA(SeekBar seekBar) {

    }

    private final void handleBarD(SeekBar seekBar) {
    }

    private final void handleBarE(SeekBar seekBar) {
    }

    private final void handleBarF(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int mode = this.mode;
        switch (mode) {
            case 1: {
                DecoderSettingsView view = (DecoderSettingsView) this.host;
                // Returns without effect while the view's updating flag is set, so progress
                // changes made in that state are never turned into settings.
                if (view.updating) {
                    return;
                }
                if (fromUser) {
                    // Only user moves rebuild settings. The new settings and the options derived
                    // from them are both stored on the shared DialogHandle before the first view
                    // in the primary array is given them.
                    AppSupport settings = (AppSupport) this.callback;
                    PortSettings pendingSettings = PortSettings.fromProgress(progress);
                    DialogHandle state = (DialogHandle) settings.secondary;
                    state.listener = pendingSettings;
                    DecoderOptions options = pendingSettings.toDecoderOptions();
                    state.presenter = options;
                    ((DecoderSettingsView[]) settings.primary)[0].applySettings(state.listener, options);
                }
                return;
            }
            case 0: {
                AutomationLevelListener automationLevelListener = (AutomationLevelListener) this.callback;
                AudioLevelMeter audioLevelMeter = (AudioLevelMeter) this.host;
                if (audioLevelMeter.closed) return;
                // Only a user move onto position 2 that differs from the current channel is
                // intercepted; any other position, or a repeat of 2, is stored and forwarded at
                // once.
                if (fromUser && progress == 2) {
                    int requested = progress;
                    int previous = audioLevelMeter.channel;
                    if (requested != previous) {
                        // Keep the previous level until the user confirms the notice
                        audioLevelMeter.closed = true;
                        SeekBar levelBar = (SeekBar) audioLevelMeter.device;
                        // setProgress calls this listener again; because closed is still true,
                        // that nested call returns at the closed check, and closed is cleared only
                        // afterwards.
                        levelBar.setProgress(previous);
                        audioLevelMeter.closed = false;
                        ((WatchAlertOverlay) audioLevelMeter.recorder).showConfirmation(
                                "Continuous automation may operate outside your licence conditions, depending on your location, frequency and control arrangements. This is a U.S. Part 97 notice; other countries have different rules. Selecting Continuous does not itself establish an FCC violation.\n\n47 CFR §97.3(a)(6), (31), (39) — Automatic control means compliance without the control operator present at a control point. Local and remote control involve an operator manipulating the station directly or through a control link. Supervised software sequencing is not necessarily automatic control in this regulatory sense.\nhttps://www.ecfr.gov/current/title-47/section-97.3\n\n§97.105(a) — The control operator must ensure that station operation complies with the rules.\nhttps://www.ecfr.gov/current/title-47/section-97.105\n\n§97.109(b)–(d) — Local or remote control requires the operator at the control point. Automatic control is allowed only where Part 97 specifically permits it.\nhttps://www.ecfr.gov/current/title-47/section-97.109\n\n§97.221(b)–(c) — Automatically controlled digital stations have specific band/segment permissions. Outside the listed segments, the station must respond to interrogation by a locally or remotely controlled station and occupy no more than 500 Hz; the §97.303(h) channels are excluded. Unsolicited CQ is not that response exception. Check the complete rule and your operating frequency.\nhttps://www.ecfr.gov/current/title-47/section-97.221\n\nKeep control of the station. Continue acknowledges this notice; it is not a determination that your operation is lawful. References checked 9 October 2026."
                                , new DeferredAction(this, progress, automationLevelListener, 2), new NoOpRunnable());
                        // The channel and the callback are left unchanged here; the requested
                        // position goes to the DeferredAction instead.
                        return;
                    }
                }
                audioLevelMeter.channel = progress;
                automationLevelListener.accept(progress);
                return;
            }
            default: {
                TextView label = (TextView) this.callback;
                SpotsController controller = (SpotsController) this.host;
                // Map the slider position to a window length in minutes
                int minutes = 15;
                int[] steps = {1, 5, 15, 30, 60};
                // Positions 0 to 4 index steps, so progress 3 gives 30 minutes; any other position
                // keeps the 15-minute default.
                if (progress >= 0 && progress < 5) {
                    minutes = steps[progress];
                }
                label.setText("Time \u00b7 " + minutes + "m");
                // The quantity string is chosen by minutes, so a window of 1 can select a
                // different plural form than 5 or 60.
                label.setContentDescription(controller.activity.getResources().getQuantityString(R.plurals.spots_time_window_value_description, minutes, Integer.valueOf(minutes)));
                MainActivityBridge bridge = controller.host.bridge;
                // Saves only for user moves that change the stored window, so setting the bar to
                // its current value causes no write, pruning or refresh.
                if (fromUser && minutes != bridge.getPskWindowMinutes()) {
                    ((SharedPreferences) bridge.activity.preferences).edit().putInt("psk_window_minutes", RuntimeServiceHub.clamp(minutes, 1, 60)).apply();
                    // The window is read back from the bridge rather than reusing minutes, so
                    // pruning uses the value stored after clamping.
                    int windowMinutes = bridge.getPskWindowMinutes();
                    // The received PSK Reporter reports are kept for the window: reports older
                    // than the new window are dropped under the buffer's lock.
                    PskReportBuffer cache = bridge.activity.pskReporter.buffer;
                    synchronized (cache) {
                        cache.prune(windowMinutes);
                    }
                    // Both displays are refreshed only after pruning, so they show the buffer as
                    // cut to the new window.
                    bridge.refreshSpotStatus();
                    controller.refreshSpots();
                }
                return;
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        int mode = this.mode;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        int mode = this.mode;
    }
}
