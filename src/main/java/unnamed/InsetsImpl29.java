/*
 * Adapts platform WindowInsets by converting the system gesture, mandatory system gesture and
 * tappable element insets into PlatformInsets on demand. The constructor sets all three cache
 * fields to null, and each getter fills its own field on first call from the inherited insets and
 * returns that same object afterwards. setStableInsets discards its argument.
 */
package unnamed;

import android.view.WindowInsets;

public class InsetsImpl29 extends CutoutWindowInsets {
    public PlatformInsets systemGestureInsets;
    public PlatformInsets mandatorySystemGestureInsets;
    public PlatformInsets tappableElementInsets;

    public InsetsImpl29(WindowInsetsCompat windowInsetsCompat,
                 WindowInsets windowInsets) {
        super(windowInsetsCompat, windowInsets);
        systemGestureInsets = null;
        mandatorySystemGestureInsets = null;
        tappableElementInsets = null;
    }


    @Override
    public PlatformInsets getMandatorySystemGestureInsets() {
        // Null means not yet converted; once set, later calls return the cached object without
        // reading the platform insets again.
        if (this.mandatorySystemGestureInsets == null) {
            this.mandatorySystemGestureInsets =
                    PlatformInsets.ofInsets(this.insets.getMandatorySystemGestureInsets());
        }
        return this.mandatorySystemGestureInsets;
    }

    @Override
    public PlatformInsets getSystemGestureInsets() {


        if (this.systemGestureInsets == null) {
            this.systemGestureInsets =
                    PlatformInsets.ofInsets(this.insets.getSystemGestureInsets());

        }
        return this.systemGestureInsets;
    }

    @Override
    public PlatformInsets getTappableElementInsets() {


        if (this.tappableElementInsets == null) {
            this.tappableElementInsets =
                    PlatformInsets.ofInsets(this.insets.getTappableElementInsets());

        }
        return this.tappableElementInsets;
    }

    @Override
    public void setStableInsets(PlatformInsets platformInsets) {


    }
}
