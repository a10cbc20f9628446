package unnamed;

import android.util.Log;
import android.widget.Toast;

import app.belleto.app.MainActivity;

/** Where the USB permission flow reports: the diagnostics log and a short status on screen. */
public final class PermissionHost {
    public final MainActivity activity;

    public PermissionHost(MainActivity activity) {
        this.activity = activity;
    }

    public void logDiagnostic(String message) {
        Log.i("UsbPermission", message);
    }

    public void showStatus(String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }
}
