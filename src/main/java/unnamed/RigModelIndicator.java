package unnamed;

import android.widget.TextView;

/**
 * The rig model chip on the main panel. It shows the connected radio's display name and keeps the
 * model as the view's tag, where panels that word their labels per radio read it back.
 */
public final class RigModelIndicator {
    public final TextView chip;

    public RigModelIndicator(TextView chip) {
        this.chip = chip;
    }

    /** A null model is shown as UNKNOWN. */
    public void show(RigModel model) {
        RigModel shown = model == null ? RigModel.UNKNOWN : model;
        chip.setTag(shown);
        chip.setText(shown.label);
    }
}
