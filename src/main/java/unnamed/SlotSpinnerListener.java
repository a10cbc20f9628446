package unnamed;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public final class SlotSpinnerListener implements android.widget.AdapterView.OnItemSelectedListener {
    public final SpotsTitleBar owner;
    public final LocalCacheStore state;

    public SlotSpinnerListener(SpotsTitleBar owner, LocalCacheStore state) {
        this.owner = owner;
        this.state = state;
    }

    /**
     * Selections that are not an OperatorId are ignored.
     */
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        SpotsTitleBar bar = this.owner;
        Spinner spinner = (Spinner)bar.pskCountView;
        RadioPanelController controller = (RadioPanelController)bar.host;
        Object selected = spinner.getSelectedItem();
        if (selected instanceof OperatorId) {
            OperatorId slot = (OperatorId) selected;
            LocalCacheStore state = this.state;
            // The slot view refreshes only when the slot actually changes.
            if (slot != (OperatorId)state.delegate) {
                state.delegate = slot;
                // The slot is one of the TX controls; their redraw shows the new slot.
                controller.host.host.refreshControls();
            }
            // The preference is written on every OperatorId selection, even an unchanged one. Any
            // name other than ODD (trimmed, case-insensitive) is stored as EVEN. apply() writes
            // asynchronously.
            // The same preferences the startup restore reads cq_slot from (TaskRunnable2).
            SharedPreferences ps = controller.host.host.activity.settingsStore.preferences;
            String name = slot.name();
            boolean isOdd = "ODD".equalsIgnoreCase(SettingsStore.trimOrEmpty(name));
            String value = isOdd ? "ODD" : "EVEN";
            ps.edit().putString("cq_slot", value).apply();
            // The transmit slot updates after the preference write is queued: the slot state the
            // expected-TX-action check reads (PowerHost.slotHost) takes the selected slot.
            MainActivityBridge bridge = controller.host.host;
            bridge.activity.powerHost.slotHost.slotState =
                    new SlotState(name, true, false, bridge.currentTime(), slot.ordinal());
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
