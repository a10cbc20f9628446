package unnamed;

/**
 * The dialog a screen shows now and what goes with it; both are cleared together when that dialog
 * is dismissed (DialogDismissListener kind 1).
 */
public final class AlertDialogHolder {
    public Object dialog;
    public Object dialogExtras;
}
