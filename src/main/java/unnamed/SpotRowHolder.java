package unnamed;

import android.widget.TextView;

/**
 * The views of one decoded-message row kept on the row's view: the message it shows and the text
 * view of its age, which RadioOperatingController.refreshAge brings up to date.
 */
public final class SpotRowHolder {
    public final DecodedMessage message;
    public final TextView ageView;

    public SpotRowHolder(DecodedMessage message, TextView ageView) {
        this.message = message;
        this.ageView = ageView;
    }
}
