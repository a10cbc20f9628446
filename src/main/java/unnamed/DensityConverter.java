package unnamed;

import android.content.Context;

/** Converts density-independent pixels to pixels for one context. */
public final class DensityConverter {
    public final Context context;

    public DensityConverter(Context context) {
        this.context = context;
    }

    public final int dpToPx(int dp) {
        return DisplayUtils.dpToPx(context, dp);
    }
}
