package unnamed;

import app.belleto.app.MainPanelController;

/** The main panel's controller as the panels built beside it reach it. */
public final class ControllerHolder {
    public final MainPanelController controller;

    public ControllerHolder(MainPanelController controller) {
        this.controller = controller;
    }
}
