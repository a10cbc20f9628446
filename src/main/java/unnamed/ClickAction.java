package unnamed;

import android.view.View;

/** A button's click runs the action it was given. */
public final class ClickAction implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public ClickAction(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        action.run();
    }
}
