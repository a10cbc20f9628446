package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.LinearLayout;

/**
 * The main screen's root layout. A configuration change (rotation, window size) posts a reflow of
 * the activity's panels through the receive host adapter (DispatchRunnable4 kind 14), which runs
 * only while the layout is still attached and has an adapter.
 */
public final class MainScreenLayout extends LinearLayout {
    public ReceiveHostAdapter hostAdapter;

    public MainScreenLayout(Context context) {
        super(context);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        post(new DispatchRunnable4(14, this));
    }
}
