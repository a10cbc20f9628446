package unnamed;

import android.view.WindowInsets;

public class InsetsBuilderImpl extends RectTable {
    public final WindowInsets.Builder insetsBuilder = BuilderCompat30.newInsetsBuilder();

    /**
     * Resets the table before building. The snapshot gets no cutout or stable insets and takes
     * portraitRects and landscapeRects.
     */
    @Override
    public InsetsSnapshot createLayout() {
        this.reset();
        WindowInsets insets = this.insetsBuilder.build();
        InsetsSnapshot snapshot = InsetsSnapshot.wrap(insets, null);
        InsetsImplBase envelopeImpl = snapshot.impl;
        envelopeImpl.setDisplayCutout(null);
        envelopeImpl.setStableInsets(null);
        envelopeImpl.setRootWindowInsets(this.portraitRects);
        envelopeImpl.setTypeMask(this.landscapeRects);
        return snapshot;
    }
}
