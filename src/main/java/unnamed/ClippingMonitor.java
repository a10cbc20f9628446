package unnamed;

import android.content.Context;

/**
 * Watches receive audio for clipping on behalf of the activity: the detector's state, the
 * calibration status it marks when clipping starts, and the status line it last showed.
 */
public final class ClippingMonitor {
    public final MainActivityBridge host;
    public final Context context;
    public final CalibrationState calibration;
    public final ClippingDetector detector = new ClippingDetector();
    public String status = "";

    public ClippingMonitor(MainActivityBridge host, Context context, CalibrationState calibration) {
        this.host = host;
        this.context = context;
        this.calibration = calibration;
    }
}
