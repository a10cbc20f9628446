/*
 * Base class for an input registered with a BackDispatcher. dispatchPending finishes a pending
 * event, but only when this input is the dispatcher's anchor and its state is -1. It takes the
 * pending request or creates one, resets the dispatcher's fields, and then either runs the
 * dispatcher's fallback or moves the workspace. Moving the workspace means closing an open
 * activation hunter dialog or switching page. The dispatcher's finish() runs after either branch,
 * and consumed is reset to false at the end of every call that finds a dispatcher.
 */
package unnamed;

import app.belleto.app.MainActivity;

public abstract class ClickHandler2 {
    public BackDispatcher dispatcher;
    /**
     * When false, dispatchPending attaches this input to the dispatcher first; every call that
     * finds a dispatcher resets it to false.
     */
    public boolean consumed;

    /**
     * Subclass hook that does nothing here.
     */
    public void onConsumedChanged(boolean z) {
    }

    public final void dispatchPending() {
        BackDispatcher clockHost = this.dispatcher;
        // The input must already be added to a dispatcher; otherwise raiseStateMessage is called
        // and nothing else happens.
        if (clockHost == null) {
            SpotClient.raiseStateMessage("This input is not added to any dispatcher.");
            return;
        }
        if (!this.consumed) {
            clockHost.attach(this, null);
        }

        BackDispatcherCore clickState = clockHost.core;
        if (equals(clickState.anchor)) {
            if (-1 == clickState.currentState) {
                RequestHolder requestHolder = clickState.pendingEvent;
                if (requestHolder == null) {
                    requestHolder = clickState.createRequest(-1);
                }
                // Clears the pending request, state and anchor before the request is handled.
                clickState.pendingEvent = null;
                clickState.currentState = 0;
                clickState.anchor = null;

                // With no request at all, the dispatcher's fallback runs instead.
                if (requestHolder == null) {
                    clockHost.fallback.run();
                } else {
                    ServiceStatus serviceStatus = requestHolder.request;
                    WorkspaceController workspaceController =
                        (WorkspaceController) serviceStatus.source;
                    // When there is no current view nothing navigates, but finish() still runs.
                    if (workspaceController.currentView != null) {
                        WorkspacePage workspacePage = (WorkspacePage) serviceStatus.owner;
                        boolean handled = false;
                        // On the ACTIVATION page, an open hunter dialog (pendingCancel set) is
                        // dismissed, the stored callsign cleared and the queue list refreshed, and
                        // the event counts as handled. Otherwise control falls through to the page
                        // switch.
                        if (workspaceController.selected == PageType.ACTIVATION) {
                            QsoActionPanel qsoActionPanel = ((MainActivity) ((AppSupport) workspacePage
                                .section).primary).qsoActionPanel;
                            if (((ActivationDialogController2) qsoActionPanel.hunterButton)
                                .pendingCancel != null) {
                                ((ActivationDialogController2) qsoActionPanel.hunterButton)
                                    .dismissDialogs();
                                qsoActionPanel.callsignStore = null;
                                qsoActionPanel.refreshQueueList();
                                handled = true;
                            }
                        } else {
                            // Its only effect is a NullPointerException when the owner is null.
                            workspacePage.getClass();
                        }
                        if (!handled) {
                            // subIndex 2 goes to LOGBOOK; the SPOTS page switches again to its
                            // requested workspace and step; any other page goes to OPERATE.
                            if (workspaceController.subIndex == 2) {
                                workspaceController.switchTo(PageType.LOGBOOK);
                            } else if (workspaceController.selected == PageType.SPOTS) {
                                workspaceController.switchWorkspace(
                                    workspaceController.requested,
                                    workspaceController.stepIndex,
                                    new NoOpRunnable()
                                );
                            } else {
                                workspaceController.switchTo(PageType.OPERATE);
                            }
                        }
                    }
                }

                // The dispatcher returns to idle after either branch.
                clickState.finish();
            }
        }
        this.consumed = false;
    }
}
