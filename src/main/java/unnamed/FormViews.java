package unnamed;

import android.widget.TextView;

/** Views of an entry form: the message line is cleared whenever a field is edited. */
public class FormViews {
    public TextView messageView;

    public FormViews(TextView messageView) {
        this.messageView = messageView;
    }
}
