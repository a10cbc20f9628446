package unnamed;

import android.widget.CompoundButton;

public final class SettingToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final DecoderSettingsView gate;
    public final AppSupport host;
    public final DecoderSetting option;

    public SettingToggleListener(DecoderSettingsView gate, AppSupport host, DecoderSetting option) {
        this.gate = gate;
        this.host = host;
        this.option = option;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // While gate.updating is true, toggles are not written to state.
        if (!gate.updating) {
            DecoderSetting setting = option;
            // DISABLE_ settings invert: checked stores 0, unchecked 1. Others store 1 when
            // checked, 0 when unchecked.
            int value = (setting.name().startsWith("DISABLE_") ? isChecked : !isChecked) ? 0 : 1;
            // The pending options live in the dialog handle, as the spinner and seek bar listeners
            // of the same view write them.
            DialogHandle state = (DialogHandle) host.secondary;
            state.presenter = state.presenter.withValue(setting, value);
        }
    }
}
