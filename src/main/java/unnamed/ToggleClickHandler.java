package unnamed;

import android.view.View;

import app.belleto.app.R;

/**
 * The radio setup panel's own buttons. Kind 0 lowers the transmit audio one step, the same as
 * the decrease button; 1 shows or hides the connection paths; 2 shows or hides the technical
 * details.
 */
public final class ToggleClickHandler implements View.OnClickListener {
    public final RadioSetupPanel panel;
    public final int kind;

    public ToggleClickHandler(RadioSetupPanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        RadioSetupPanel panel = this.panel;
        switch (kind) {
            case 0 -> panel.adjustTxLevel(-1);
            case 1 -> {
                panel.connectionExpanded = !panel.connectionExpanded;
                panel.refreshConnectionToggle();
            }
            default -> {
                // The details start hidden (GONE); the toggle's label names what a press does.
                boolean show = panel.technicalDetails.getVisibility() != View.VISIBLE;
                panel.technicalDetails.setVisibility(show ? View.VISIBLE : View.GONE);
                panel.technicalToggle.setText(show ? R.string.radio_technical_expanded : R.string.radio_technical_collapsed);
            }
        }
    }
}
