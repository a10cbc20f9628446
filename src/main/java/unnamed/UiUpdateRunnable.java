package unnamed;

import android.view.View;
import android.widget.TextView;

import app.belleto.app.MainActivity;

/**
 * Runs one small UI action on target, chosen by kind and using argument as its parameter. Kind 0
 * sets visibility, 1 sets the status text, 2 schedules a deferred start, 3 switches page, and any
 * other kind selects a tab.
 */
public final class UiUpdateRunnable
        implements Runnable {
    public final int kind;
    public final Object target;
    public final int argument;

    /**
     * The constructor takes (target, argument, kind), which is a different order from the fields.
     */
    public UiUpdateRunnable(Object object, int n, int n2) {
        this.kind = n2;
        this.target = object;
        this.argument = n;
    }

    @Override
    public final void run() {
        int n = this.kind;
        int n2 = this.argument;
        Object object = this.target;
        switch (n) {
            case 0: {
                ((View) object).setVisibility(n2);
                return;
            }
            case 1: {
                MainViewHolder productMetricsCollector = ((MainActivity) object).views;
                TextView textView = productMetricsCollector.statusText;
                // The status view may be absent, and then nothing happens.
                if (textView == null) return;
                // setText(int) reads argument as a string resource id, not as a number to display.
                textView.setText(n2);
                return;
            }
            case 2: {
                RuntimeServiceHub localController = (RuntimeServiceHub) object;
                // Example: argument 0 schedules start 1.
                n = n2 + 1;
                localController.scheduleDeferredStart(n);
                return;
            }
            case 3: {
                ((WorkspaceController) object).switchTo(n2 == 2 ? PageType.LOGBOOK : PageType.OPERATE);
                return;
            }
        }
        ((TabSelector) object).select(n2);
    }
}
