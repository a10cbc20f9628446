package unnamed;

import android.app.Activity;

/**
 * The startup offer to restore the last operating session: the activity the dialog is shown in,
 * the radio panel controller that loads the saved state, the session restorer that applies it and
 * the hooks the restore reports through. The activity keeps one until the first startup pass has
 * shown the offer.
 */
public final class RestorePrompt {
    public final Activity activity;
    public final RadioPanelController controller;
    public final SessionAdapter restorer;
    public final RestoreHooks hooks;

    public RestorePrompt(Activity activity, RadioPanelController controller, SessionAdapter restorer, RestoreHooks hooks) {
        this.activity = activity;
        this.controller = controller;
        this.restorer = restorer;
        this.hooks = hooks;
    }
}
