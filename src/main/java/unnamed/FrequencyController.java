/*
 * Applies a new dial frequency to the radio session and the main screen. A positive value is
 * stored and looked up as a band. It is shown in MHz unless the user is editing the field, and is
 * passed with the current mode to the event binding when a band matches. Null or non-positive
 * input sets the frequency to 0 and blanks the field. Both paths refresh the status panel, and
 * spot markers are cleared and the spot panel fully redrawn only when the value differs from
 * radio.getVersion().
 */
package unnamed;

import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;

public final class FrequencyController {
    public volatile boolean started;
    public final RuntimeServiceHub lock = new RuntimeServiceHub(22);
    public final ReceiveWindowHistory radio;
    public final RadioSession session;
    public final MainActivityBridge host;

    public FrequencyController(ReceiveWindowHistory radio, RadioSession session, MainActivityBridge host) {
        // Checks.fail is expected to throw; throw null raises a NullPointerException, so
        // construction stops even if it returns.
        if (radio == null || session == null) {
            Checks.fail("Radio operating dependencies are required.");
            throw null;
        }
        this.radio = radio;
        this.session = session;
        this.host = host;
    }

    public final void applyFrequency(Long freqObj) {
        MainActivityBridge bridge = host;
        MainActivity activity = bridge.activity;
        // Null becomes 0 and negatives clamp to 0, so an input of -5 is compared as 0 against the
        // radio's version.
        long freq = freqObj == null ? 0L : Math.max(0L, freqObj.longValue());
        // Computed before setFrequency, so it reflects the value held before this call.
        boolean changed = radio.getVersion() != freq;
        RadioSession radioSession = this.session;
        // Zero, negative and null all fall through to the clearing path below.
        if (freqObj != null && freqObj > 0L) {
            Band band = bridge.getBandInfo(freqObj);
            radioSession.setFrequency(freqObj);
            if (changed) bridge.clearSpotMarkers();
            // Skips the text update so a value the user is typing is not overwritten.
            if (!activity.frequencyEditing) {
                String text = BelletoUtils.formatFrequencyMhz(freqObj);
                TextView textView = activity.views.frequencyText;
                if (textView != null) textView.setText(text);
            }
            if (band != null) {
                FtMode mode = ((ActivityBinding) activity.controllers.mainBinding).currentMode();
                ((ActivityBinding) activity.controllers.eventBinding).onEvent(mode, band);
            }
            ((MainPanelController) activity.controllers.panel).refreshStatus();
            // Only a real change redraws every spot, since the markers were just cleared.
            if (changed && activity.views.spotPanel != null) activity.views.spotPanel.refreshAll();
            return;
        }

        bridge.getBandInfo(0L);
        radioSession.setFrequency(0L);
        if (changed) bridge.clearSpotMarkers();
        if (!activity.frequencyEditing) {
            TextView textView = activity.views.frequencyText;
            if (textView != null) textView.setText("");
        }
        ((MainPanelController) activity.controllers.panel).refreshStatus();
        if (changed && activity.views.spotPanel != null) activity.views.spotPanel.refreshAll();
    }
}
