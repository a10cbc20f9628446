/*
 * Forwards a switch change on the space weather panel to handler.onResult along with a
 * CheckedChangeConsumer built from this listener, the button and the new state. The button is
 * disabled first, and changes that arrive while the panel's expanded flag is set are ignored,
 * leaving the button enabled.
 */
package unnamed;

import android.widget.CompoundButton;

public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final SpaceWeatherPanel settings;
    public final ResultCallback5 handler;

    public CheckedChangeHandler(SpaceWeatherPanel settings, ResultCallback5 handler) {
        this.settings = settings;
        this.handler = handler;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if (this.settings.expanded) {
            return;
        }
        button.setEnabled(false);
        CheckedChangeConsumer publisher = new CheckedChangeConsumer(this, button, checked);
        this.handler.onResult(checked, publisher);
    }
}
