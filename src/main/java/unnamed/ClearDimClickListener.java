/*
 * On a click in an AlertDialog, sets its window's dim amount to zero so the content behind it
 * stops being dimmed; a dialog without a window is left alone.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;

public final class ClearDimClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlertDialog alert = (AlertDialog) dialog;
        Window window = alert.getWindow();
        if (window != null) {
            window.setDimAmount(0f);
        }
    }
}
