/*
 * Bundles the five views of one card as final fields fixed at construction, so code that updates
 * the card needs only this one object.
 */
package unnamed;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The views of one time-source card in the clock authority panel. */
public final class ClockSourceRow {
    public final LinearLayout layout;
    public final TextView titleView;
    public final TextView badgeView;
    public final TextView detailView;
    public final Button actionButton;

    /**
     * Stores each view exactly as passed; the row does not create or inflate any view itself.
     */
    public ClockSourceRow(LinearLayout layout, TextView titleView, TextView badgeView, TextView detailView, Button actionButton) {
        this.layout = layout;
        this.titleView = titleView;
        this.badgeView = badgeView;
        this.detailView = detailView;
        this.actionButton = actionButton;
    }
}
