package unnamed;

import android.widget.Button;
import android.widget.CheckBox;

import java.util.function.Consumer;

/**
 * The end of a settings save started from a form (kind 0: AppSupport.saveFinal73, whose primary is
 * the checkbox). The button and checkbox that were disabled for the save are enabled again, and
 * onSaved runs only when the write succeeded; a failure was already logged by the completion.
 */
public final class SaveCallback implements Consumer<Outcome> {
    public final AppSupport owner;
    public final Button button;
    public final Runnable onSaved;
    public final int kind;

    public SaveCallback(AppSupport owner, Button button, Runnable onSaved, int kind) {
        this.owner = owner;
        this.button = button;
        this.onSaved = onSaved;
        this.kind = kind;
    }

    @Override
    public void accept(Outcome outcome) {
        if (kind != 0) {
            throw new IllegalStateException("SaveCallback kind " + kind + " has no action.");
        }
        ((CheckBox) owner.primary).setEnabled(true);
        button.setEnabled(true);
        if (outcome.success && onSaved != null) {
            onSaved.run();
        }
    }
}
