package unnamed;

import android.graphics.Rect;
import android.view.WindowInsets;

import java.util.List;

public final class DisplayCutoutInsets extends WindowInsetsCompatApi30 {
    public DisplayCutoutInsets(WindowInsetsCompat oldInsets, WindowInsets platformInsets) {
        super(oldInsets, platformInsets);
    }

    /**
     * Left empty, so consuming the display cutout leaves these insets unchanged.
     */
    @Override
    public void consumeDisplayCutout() {
    }

    @Override
    public List<Rect> getBoundingRects(int type) {
        return platformInsets.getBoundingRects(WindowInsetsTypes.toPlatformType(type));
    }

    @Override
    public List<Rect> getBoundingRectsIgnoringVisibility(int type) {
        return platformInsets.getBoundingRectsIgnoringVisibility(WindowInsetsTypes.toPlatformType(type));
    }
}
