package unnamed;

import android.view.View;
import android.view.ViewGroup;

/**
 * The pieces of the operating screen that code outside the activity reaches: its panels, the
 * containers the decode list and the QSO workflow are placed in, and the helpers that show
 * dialogs and status. The screen builder fills them when the runtime attaches; until then they
 * are null, and readers that may run earlier check for that (the status view, for one).
 */
public final class MainUi {
    // Held by role; readers cast each to the controller they expect (MainPanelController,
    // StatusPresenter, RuntimeServiceHub, DialogHost, ClockHost, OperatorPanelHost).
    public Object mainPanel;
    public Object panel;
    public Object status;
    public Object services;
    public Object dialogHost;
    public Object clickTracker;
    public Object host;

    public ActivityBinding infoDialogs;
    public RadioStatusPublisher setupPanel;
    /** The decode list, shown by the logbook panel in its list form. */
    public QrzLogbookPanel decodePanel;
    public ViewGroup decodeContainer;
    public ViewGroup workflowContainer;
    public View statusView;
    public WorkspaceController workspaceController;
    public DiagnosticMenu diagnosticMenu;
}
