/*
 * Step 0 starts a 180 ms fade to transparent whose end action is a step-1 copy of this task, and
 * step 1 detaches the view and clears the activity's reference. Both steps act only while the view
 * is still the activity's current toast.
 */
package unnamed;

import android.widget.FrameLayout;
import android.widget.TextView;

import app.belleto.app.MainActivity;

/** Fades out MainActivity's toast view, then removes it from its frame. */
public final class FadeOutTask implements Runnable {
    public final int step;
    public final TextView view;
    public final OperatorPanelHost host;
    public final FrameLayout frame;

    public FadeOutTask(OperatorPanelHost host, TextView view, FrameLayout frame, int step) {
        this.step = step;
        this.host = host;
        this.view = view;
        this.frame = frame;
    }

    @Override
    public final void run() {
        switch(step) {
            case 0:
                MainActivity ui = ((MainActivityBridge) host.holder).activity;
                // A toast replaced before this step runs gets no fade, so a newer toast is left
                // alone.
                if (ui.toastView == view) {
                    view.animate().alpha(0f).setDuration(180).withEndAction(new FadeOutTask(host, view, frame, 1)).start();
                }
                return;
            default:
                ui = ((MainActivityBridge) host.holder).activity;
                if (ui.toastView == view) {
                    frame.removeView(view);
                    ui.toastView = null;
                }
        }
    }
}
