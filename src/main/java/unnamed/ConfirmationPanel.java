package unnamed;

/**
 * A step that asks the operator first: the question's title and message, the dialogs that ask it,
 * and the action that runs once the operator confirms.
 */
public final class ConfirmationPanel {
    public final ConfirmationDialogs dialogs;
    public final String title;
    public final String message;
    public final Runnable onConfirm;

    public ConfirmationPanel(ConfirmationDialogs dialogs, String title, String message, Runnable onConfirm) {
        this.dialogs = dialogs;
        this.title = title;
        this.message = message;
        this.onConfirm = onConfirm;
    }
}
