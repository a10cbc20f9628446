/*
 * Pure functions that map screen width, height and orientation in dp to layout choices, so the
 * thresholds can be tested without views.
 */
package app.belleto.app;

/**
 * Sizing and layout rules for the operating screens, kept free of Android view code.
 */
final class OperatingUiLayoutPolicy {
    private static final float DENSE_LINE_SCALE = 0.75f;

    private OperatingUiLayoutPolicy() {
    }

    /**
     * Negative input counts as 0 and the result is at least 1; 10 gives 8, because 7.5 rounds up.
     */
    static int denseLineDp(int configured) {
        return Math.max(1, Math.round(Math.max(0, configured) * DENSE_LINE_SCALE));
    }

    /**
     * Portrait at 450 dp gives 3 rows, portrait at 600 dp gives 2, and landscape or 720 dp and
     * wider gives 1.
     */
    static int statusRows(boolean portrait, int widthDp) {
        return portrait && widthDp < 720 ? (widthDp < 500 ? 3 : 2) : 1;
    }

    static boolean compactWorkflow(boolean landscape, int heightDp) {
        return landscape || heightDp < 760;
    }

    static boolean splitDecodeFilters(int widthDp) {
        return widthDp < 600;
    }

    static int workflowLandscapePercent(boolean twoPane) {
        return twoPane ? 35 : 38;
    }

    static int decodeDbWidthDp(int widthDp) {
        return widthDp < 400 ? 38 : 44;
    }

    static int decodeDtWidthDp(int widthDp) {
        return widthDp < 400 ? 42 : 50;
    }

    /**
     * Phones get a narrow column, 72 dp in landscape; tablets get 132 or 144 dp below 840 dp wide,
     * and 210 or 230 dp from 840 dp up.
     */
    static int decodeLocationWidthDp(int widthDp, boolean landscape, boolean tablet) {
        if (!tablet) {
            if (landscape) {
                return 72;
            }
            return widthDp < 400 ? 40 : 48;
        }
        if (widthDp < 840) {
            return landscape ? 144 : 132;
        }
        return landscape ? 230 : 210;
    }
}
