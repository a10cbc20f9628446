package unnamed;

/**
 * The activity's panels and controllers, built once the views exist and reached through
 * MainActivity.panels. owner, mainPanel, firstFeed, presenter (the status presenter) and hub (the
 * audio status hub) are read through casts by their users.
 */
public final class PanelSet {
    public Object owner;
    public Object mainPanel;
    public Object firstFeed;
    public Object presenter;
    public Object hub;
    public ActivationDialogController activationDialog;
    public ClockAuthorityPanel clockAuthorityPanel;
    public ClockHost statusHost;
    public DialogManager dialogManager;
    public SpotsController spotsController;
    public TxMeterDialog txMeterDialog;
    public WaterfallView waterfall;
}
