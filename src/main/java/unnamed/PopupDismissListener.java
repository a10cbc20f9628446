/*
 * Clears the controller's options menu only when the dismissed popup is the one it holds, so the
 * dismissal of an older popup does not drop a newer menu.
 */
package unnamed;

import android.widget.PopupMenu;

public final class PopupDismissListener implements PopupMenu.OnDismissListener {
    public final SpotsController controller;

    public PopupDismissListener(final SpotsController controller) {
        this.controller = controller;
    }

    @Override
    public final void onDismiss(final PopupMenu popupMenu) {
        final SpotsController controller = this.controller;
        if (controller.optionsMenu == popupMenu) {
            controller.optionsMenu = null;
        }
    }
}
