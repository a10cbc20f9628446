package unnamed;

import java.util.function.Consumer;

import app.belleto.app.MainPanelController;

/** Method binding for MainPanelController's Runnable/FT mode callback signatures. */
public final class EventConsumer2 implements Consumer {
    public final int kind;
    public final MainPanelController target;

    public EventConsumer2(MainPanelController panel, int kind) {
        this.kind = kind;
        this.target = panel;
    }

    @Override
    public final void accept(Object value) {
        // Kind 0 expects an FtMode and switches to it with the flag set to true. Any other kind
        // expects a Runnable to post. A value of the wrong type throws ClassCastException.
        switch (kind) {
            case 0:
                target.host.changeOperatingMode((FtMode) value, true);
                // Once the picked mode is in force, the radio is retuned to its dial frequency on the
                // current band (the retune handler's operation).
                if (target.host.getCurrentMode() == value) {
                    target.host.activity.throttle.startWithBandMode((FtMode) value, target.host.getCurrentBand(), "Mode change");
                }
                return;
            default: target.host.postRadio((Runnable) value); return;
        }
    }
}
