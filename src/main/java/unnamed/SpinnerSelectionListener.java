/*
 * Applies a spinner pick to one decoder setting. The picked position indexes the parallel list of
 * integer values, and the dialog handle's presenter is replaced by the result of withValue for the
 * target setting with that value. Picks that arrive while the settings view is updating its own
 * controls are dropped.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final DecoderSetting target;
    public final DecoderSettingsView snapshot;
    public final AppSupport owner;
    public final ArrayList values2;

    public SpinnerSelectionListener(DecoderSettingsView stationSnapshot, AppSupport appSupport, DecoderSetting setting, ArrayList arrayList) {
        this.snapshot = stationSnapshot;
        this.owner = appSupport;
        this.target = setting;
        this.values2 = arrayList;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Selections are ignored while the view is updating its own controls.
        if (!this.snapshot.updating) {
            // The position indexes values2 directly, so that list must keep the spinner's item
            // order; position 2, for example, takes the third integer in the list.
            int value = (Integer) this.values2.get(position);
            DialogHandle dialogHandle = (DialogHandle) this.owner.secondary;
            dialogHandle.presenter = dialogHandle.presenter.withValue(this.target, value);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
