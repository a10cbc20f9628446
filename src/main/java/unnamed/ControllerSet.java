package unnamed;

/**
 * The activity's controllers, one slot each. The runtime fills the slots when it attaches; callers
 * read a slot and cast it to the controller they expect, and a slot stays null until then.
 */
public final class ControllerSet {
    public Object ui;
    public Object status;
    public Object sessionBinding;
    public Object coordinator;
    public Object cqController;
    public Object clockHost;
    public Object operationUi;
    public Object audioSelector;
    public Object runtimeHub;
    public Object uiBinding;
    public Object panelController;
    public Object activityControl;
    public Object bandControl;
    public Object mainBinding;
    public Object txController;
    public Object txControl;
    public Object slotControl;
    public Object activityBinding;
    public Object audioBinding;
    public Object decodePanel;
    public Object lotw;
    public Object clublog;
    public Object spotSession;
    public Object panel;
    public Object stationPanel;
    public Object operating;
    public Object logController;
    public Object targetTracker;
    public Object radioHub;
    public Object eventBinding;
    public Object hunter;
    public Object messages;
    public Object identity;
    public Object logging;
    public Object helper;
    public Object intentState;
    public Object commandQueue;
}
