package unnamed;

/**
 * What the operating screen holds open while it is shown: its panel state, the retry timer, the
 * notice, confirm and progress dialogs, the radio dialog's controller, an action waiting for the
 * operator, a running log export, the rig link and a running import. Leaving the screen cancels,
 * dismisses or closes each of them that is present (DeferredCleanup).
 */
public final class OperatingScreen {
    public PanelState panel;
    public RetryTimer retryTimer;
    public DialogHolder noticeDialog;
    public DialogHolder confirmDialog;
    public DialogHolder progressDialog;
    public RadioOperatingController radioController;
    public Runnable pendingAction;
    public LogExport logExport;
    public RigLink rigLink;
    public ImportJob importJob;
}
