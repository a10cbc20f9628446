package unnamed;

/**
 * The return button of a workspace section: leaves the section for the workspace it was opened
 * from. Kind 3 is the return action; target 2 returns to the logbook, any other target to
 * operate.
 */
public final class ControllerAction implements Runnable {
    public final WorkspaceController controller;
    public final int target;
    public final int kind;

    public ControllerAction(WorkspaceController controller, int target, int kind) {
        this.controller = controller;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        controller.switchTo(target == 2 ? PageType.LOGBOOK : PageType.OPERATE);
    }
}
