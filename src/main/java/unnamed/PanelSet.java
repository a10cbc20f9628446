package unnamed;

/**
 * The activity's panels and controllers, built once the views exist and reached through
 * MainActivity.panels. owner, mainPanel, firstFeed, presenter (the status presenter), hub (the
 * audio status hub) and stationPanel (the station/grid panel) are read through casts by their users.
 */
public final class PanelSet {
    public Object owner;
    public Object mainPanel;
    public Object firstFeed;
    public Object presenter;
    public Object hub;
    public Object stationPanel;
    public ActivationDialogController activationDialog;
    public ClockAuthorityPanel clockAuthorityPanel;
    public ClockHost statusHost;
    public DialogManager dialogManager;
    public SpotsController spotsController;
    public TxMeterDialog txMeterDialog;
    public WaterfallView waterfall;
}
