package unnamed;

import app.belleto.app.MainActivity;

/**
 * The activity's components, one slot each, filled by the runtime when it attaches; a slot stays
 * null until then. Callers read a slot and cast it to the component they expect.
 */
public final class ActivityBridge {
    public final MainActivity activity;
    public final int kind;
    public Object logger;
    public Object dispatcher;
    public Object completionHandler;
    public Object mainPanel;
    public Object binding;
    public Object cacheStore;
    public Object serviceHub;
    public Object activityBinding;
    public Object radioService;
    public Object txService;
    public Object activityService;
    public Object controlService;
    public Object clockHost;
    public Object decodePanel;
    public Object notifier;
    public Object txHost;
    public Object activations;
    public Object services;
    public Object panel;
    public Object dialog;
    public Object bridge;
    public Object clock;
    public Object menuHost;
    public Object operatingHost;
    public Object logPanel;
    public Object hub;
    public Object txUi;
    public Object auxDispatcher;
    public Object radio;
    /** The bridge the restore and session code reach the activity through. */
    public MainActivityBridge host;
    public Object receiveController;
    public Object txControl;
    public Object theme;
    public Object station;
    public Object spotsModule;
    public Object audioRouting;
    public Object storage;
    public Object settings;
    public Object clubLog;
    public Object appModule;
    public DecodeQueue decodeQueue;
    /** The QSO start context: the decode session with its host, radio control, policy and QSO. */
    public DecodeSession decodeSession;

    public ActivityBridge(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }
}
