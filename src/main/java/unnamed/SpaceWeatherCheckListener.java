package unnamed;

import android.widget.CompoundButton;

/**
 * The day/night (0), path (1) and horizon (2) boxes of the space-weather panel: any change copies
 * the three boxes to the map.
 */
public final class SpaceWeatherCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SpaceWeatherPanel panel;
    public final int which;

    public SpaceWeatherCheckListener(SpaceWeatherPanel panel, int which) {
        this.panel = panel;
        this.which = which;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        panel.pushSettings();
    }
}
