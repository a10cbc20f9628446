package unnamed;

/**
 * What the operating screen holds open while it is shown: its panel state, the retry timer, the
 * notice dialog, the rig link and a running import. Leaving the screen cancels, dismisses or
 * closes each of them that is present.
 */
public final class OperatingScreen {
    public PanelState panel;
    public RetryTimer retryTimer;
    public DialogHolder noticeDialog;
    public RigLink rigLink;
    public ImportJob importJob;
}
