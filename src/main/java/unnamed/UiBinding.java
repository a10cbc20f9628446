package unnamed;

import app.belleto.app.MainActivity;

/**
 * A runtime piece's link to the UI, as the attach (AppSupport.initializeApp) builds it: the bridge
 * it posts to and reports through (host), with the collaborators it was handed. The attach
 * builds it in three shapes: the CQ templates' (settings and bridge), the UI services' (the
 * activity's state, dispatcher hook, network action, callbacks, binding task, hook, log and
 * runtime task) and the restore feedback's (storage, dispatcher and restore task).
 */
public final class UiBinding {
    public final MainActivity activity;
    public final MainActivityBridge host;
    public final Object settings;
    public final Object state;
    public final Object dispatcher;
    public final Object action;
    public final Object callback;
    public final Object task;
    public final Object hook;
    public final Object log;
    public final Object runtime;
    /** The restore step that the attach hands the UI services' binding once it has built it. */
    public Object restoreHook;

    public UiBinding(RuntimeServiceHub settings, MainActivityBridge host) {
        this.activity = host.activity;
        this.host = host;
        this.settings = settings;
        this.state = null;
        this.dispatcher = null;
        this.action = null;
        this.callback = null;
        this.task = null;
        this.hook = null;
        this.log = null;
        this.runtime = null;
    }

    public UiBinding(MainActivity activity, AppState state, DispatcherHook dispatcher, Object action,
            ActivityCallback callback, Object task, Object hook, Object log, Object runtime) {
        this.activity = activity;
        this.host = dispatcher.dispatcher.bridge;
        this.settings = activity.settings;
        this.state = state;
        this.dispatcher = dispatcher;
        this.action = action;
        this.callback = callback;
        this.task = task;
        this.hook = hook;
        this.log = log;
        this.runtime = runtime;
    }

    public UiBinding(MainActivity activity, StorageSet storage, ActivityBinding dispatcher, CoordinatorTask task) {
        this.activity = activity;
        this.host = dispatcher.bridge;
        this.settings = null;
        this.state = storage;
        this.dispatcher = dispatcher;
        this.action = null;
        this.callback = null;
        this.task = task;
        this.hook = null;
        this.log = null;
        this.runtime = null;
    }

    /** A failure of the piece goes to the operator's log through the bridge, named by its kind. */
    public void reportFailure(FailureKind kind, String message) {
        host.logMessage((kind == null ? "Failure" : kind.toString()) + ": " + message);
    }
}
