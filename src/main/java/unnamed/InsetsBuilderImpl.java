package unnamed;

import android.view.WindowInsets;

public class InsetsBuilderImpl extends RectTable {
    public final WindowInsets.Builder insetsBuilder = new WindowInsets.Builder();

    /**
     * Resets the table before building. The snapshot gets no overridden or stable insets and takes
     * portraitRects and landscapeRects as its bounding rects.
     */
    @Override
    public WindowInsetsCompat createLayout() {
        this.reset();
        WindowInsets insets = this.insetsBuilder.build();
        WindowInsetsCompat snapshot = WindowInsetsCompat.toWindowInsetsCompat(insets, null);
        InsetsImplBase envelopeImpl = snapshot.impl;
        envelopeImpl.setOverriddenInsets(null);
        envelopeImpl.setStableInsets(null);
        envelopeImpl.setOverriddenBoundingRects(this.portraitRects);
        envelopeImpl.setOverriddenBoundingRectsIgnoringVisibility(this.landscapeRects);
        return snapshot;
    }
}
