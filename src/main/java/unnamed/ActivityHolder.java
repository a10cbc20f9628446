package unnamed;

import app.belleto.app.MainActivity;

/**
 * Holds what a panel or task reaches the activity through. Readers cast each slot to the type of
 * the role they use it in: primary and secondary (the repository and credentials of the manual
 * QSO form, the styler of the decoder settings), dispatcher (the dispatcher posts and messages go
 * through), app and b (the activity bridge), logger, theme.
 */
public final class ActivityHolder {
    public final MainActivity activity;
    public Object primary;
    public Object secondary;
    public Object dispatcher;
    public Object app;
    public Object b;
    public Object logger;
    public Object theme;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
