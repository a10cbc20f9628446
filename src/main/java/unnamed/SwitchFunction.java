/*
 * Function whose behaviour is chosen by type: 0 posts a Runnable to a Handler, 1 formats a resume
 * message from a ResumeState, 2 looks up an ID for a USB device, and any other type delegates QSO
 * matching over a map and a list. Host and input are cast according to type, so a mismatched
 * pairing fails with ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import app.belleto.app.R;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class SwitchFunction implements Function {
    public final int type;
    public final Object host;

    public SwitchFunction(int i, Object obj) {
        type = i;
        host = obj;
    }

    @Override
    public final Object apply(Object input) {
        switch (this.type) {
            case 0:
                Handler handler = (Handler) host;
                // Returns the boxed Boolean result of post.
                return handler.post((Runnable) input);
            case 1:
                HunterHost hunterSection = (HunterHost) host;
                ResumeState resumeState = (ResumeState) input;
                Context context = hunterSection.context;
                StringBuilder builder = new StringBuilder(resumeState.callsign);
                // The callsign is extended by withSpotSuffix and then substituted into the resume
                // string resource.
                AdifLotwUtils.withSpotSuffix(builder, resumeState.lastQsoMs, resumeState.label);
                Object[] args = {builder.toString()};
                return context.getString(R.string.qso_state_resume, args);
            case 2:
                RadioPanelController wsjtxController = (RadioPanelController) host;
                UsbDevice device = (UsbDevice) input;
                return wsjtxController.host.host.getUsbDeviceId(device);
            default:
                // The last two arguments are always null and true.
                return BelletoUtils.matchRemoteQso((Map) host, (List) input, null, true);
        }
    }
}
