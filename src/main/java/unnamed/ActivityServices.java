package unnamed;

import java.util.ArrayList;

import app.belleto.app.MainActivity;

/**
 * The activity's services, one slot each. The two logs exist from the start so startup can report
 * into them; the runtime fills the other slots when it attaches, and a slot stays null until then.
 * Callers read a slot and cast it to the service they expect.
 */
public final class ActivityServices {
    public final MainActivity activity;
    public final Object eventLog;
    public final Object statusLog;
    public Object dispatcher;
    public Object buttons;
    public Object network;
    public Object binding;
    public Object runtime;
    public Object modeDispatcher;
    public Object activationDispatcher;
    public Object navigator;
    public ClockHost clock;
    public Object appServices;
    public Object host;
    public Object radio;
    public Object refresher;
    public Object hub;
    public Object secondFeed;
    public Object settings;
    public Object owner;
    public Object activations;
    public Object station;
    public Object panelController;
    public Object panel;
    public Object panels;
    public Object clockHost;
    public Object restoreFeedback;
    public Object runtimeSlot;
    public Object logbookBinding;
    public Object serviceHub;
    public TxCoordinator txCoordinator;
    public RadioDeviceController controller;
    public RadioDeviceController deviceController;
    public DecodeQueue decodeQueue;
    public DialogManager dialogManager;
    public AudioDeviceConfigurator audioDevices;

    public ActivityServices(MainActivity activity) {
        this.activity = activity;
        this.eventLog = new DiagnosticsReport();
        this.statusLog = new DiagnosticsReport();
    }

    /** The Normal log's QSO entries, as the logbook page's hub (over the logbook) lists them. */
    public ArrayList listPendingEntries() {
        return ((RuntimeServiceHub) activity.views.gridLabels.owner).listPendingEntries();
    }
}
