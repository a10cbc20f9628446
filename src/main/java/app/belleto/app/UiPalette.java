/*
 * Builds an immutable set of named ARGB colors for day or night mode, so views can use roles such
 * as text, border or tx instead of raw values. from() checks the night bit of the configuration's
 * uiMode and passes one of two fixed color lists to the private constructor. The constructor also
 * derives the tx highlight pair from the mode. A palette reflects the mode at the moment it is
 * built, so a later mode change needs a new call to from().
 */
package app.belleto.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

/** Centralized semantic colors. */
final class UiPalette {
    final boolean night;
    /**
     * Every field is a final int built with Color.rgb or Color.argb. The highlight roles carry
     * alpha, so they tint what lies behind them instead of hiding it.
     */
    final int background, surface, surfaceElevated, dialogBackground, inputBackground, headerBackground;
    final int text, mutedText;
    final int border, borderStrong, primary, primaryStrong, onPrimary, buttonBackground, selected, selectedText, accent;
    final int rx, tx, txStrong, onDanger, warning, meterLive, badgeText, progressTrack;
    final int cqHighlight, directedHighlight, workedHighlight, reviewHighlight;
    final int txHighlight, txHighlightText;

    /**
     * Every color argument is a positional int, so the lists in both calls of from() must follow
     * this parameter order exactly. A swap still compiles and simply shows the wrong color.
     */
    private UiPalette(boolean night, int background, int surface, int surfaceElevated,
            int dialogBackground, int inputBackground, int headerBackground,
            int text, int mutedText, int border, int borderStrong, int primary, int primaryStrong,
            int onPrimary, int buttonBackground, int selected, int selectedText, int accent,
            int rx, int tx, int txStrong, int onDanger, int warning, int meterLive,
            int badgeText, int progressTrack, int cqHighlight, int directedHighlight,
            int workedHighlight, int reviewHighlight) {
        this.night = night;
        this.background = background;
        this.surface = surface;
        this.surfaceElevated = surfaceElevated;
        this.dialogBackground = dialogBackground;
        this.inputBackground = inputBackground;
        this.headerBackground = headerBackground;
        this.text = text;
        this.mutedText = mutedText;
        this.border = border;
        this.borderStrong = borderStrong;
        this.primary = primary;
        this.primaryStrong = primaryStrong;
        this.onPrimary = onPrimary;
        this.buttonBackground = buttonBackground;
        this.selected = selected;
        this.selectedText = selectedText;
        this.accent = accent;
        this.rx = rx;
        this.tx = tx;
        this.txStrong = txStrong;
        this.onDanger = onDanger;
        this.warning = warning;
        this.meterLive = meterLive;
        this.badgeText = badgeText;
        this.progressTrack = progressTrack;
        this.cqHighlight = cqHighlight;
        this.directedHighlight = directedHighlight;
        this.workedHighlight = workedHighlight;
        this.reviewHighlight = reviewHighlight;
        // Derived here instead of passed in. It is a translucent yellow, with alpha 120 of 255
        // (about 47%) at night and 104 (about 41%) by day. At night the highlight text reuses the
        // palette text color; by day it is a near-black.
        this.txHighlight = night ? Color.argb(120, 255, 214, 0) : Color.argb(104, 255, 234, 0);
        this.txHighlightText = night ? text : Color.rgb(20, 20, 0);
    }

    static UiPalette from(Context context) {
        // Only UI_MODE_NIGHT_YES selects night. NO and UNDEFINED both fall through to the light
        // palette.
        boolean night = (context.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (night) {
            // Highlights reuse role colors with alpha: cqHighlight is rx at alpha 120,
            // directedHighlight is tx at 135, and reviewHighlight is warning at 118.
            return new UiPalette(true,
                Color.rgb(3, 5, 9), Color.rgb(10, 15, 22), Color.rgb(18, 25, 34),
                Color.rgb(12, 17, 24), Color.rgb(6, 10, 16), Color.rgb(24, 34, 45),
                Color.rgb(237, 243, 250), Color.rgb(164, 177, 190),
                Color.rgb(42, 57, 72), Color.rgb(86, 109, 128), Color.rgb(42, 133, 220),
                Color.rgb(111, 184, 255), Color.WHITE, Color.rgb(24, 35, 47),
                Color.rgb(21, 78, 129), Color.WHITE,
                Color.rgb(255, 204, 82), Color.rgb(41, 214, 105), Color.rgb(226, 52, 52),
                Color.rgb(255, 111, 91), Color.WHITE, Color.rgb(255, 178, 70),
                Color.rgb(70, 230, 122), Color.rgb(3, 5, 9), Color.rgb(25, 35, 45),
                Color.argb(120, 41, 214, 105), Color.argb(135, 226, 52, 52),
                Color.argb(112, 116, 126, 137), Color.argb(118, 255, 178, 70));
        }
        // In the light list, cqHighlight takes the meterLive color instead of rx, at alpha 104.
        // directedHighlight is tx at 112, and reviewHighlight is warning at 110.
        return new UiPalette(false,
            Color.rgb(242, 244, 247), Color.WHITE, Color.rgb(232, 238, 245), Color.WHITE,
            Color.WHITE, Color.rgb(221, 229, 238), Color.rgb(17, 24, 32),
            Color.rgb(76, 88, 103), Color.rgb(169, 184, 200), Color.rgb(86, 103, 120),
            Color.rgb(0, 92, 181), Color.rgb(0, 61, 130), Color.WHITE,
            Color.rgb(245, 248, 252), Color.rgb(207, 226, 250), Color.rgb(10, 24, 40),
            Color.rgb(176, 93, 0), Color.rgb(0, 126, 66), Color.rgb(197, 34, 34),
            Color.rgb(135, 0, 0), Color.WHITE, Color.rgb(173, 93, 0),
            Color.rgb(0, 136, 72), Color.WHITE, Color.rgb(209, 219, 230),
            Color.argb(104, 0, 136, 72), Color.argb(112, 197, 34, 34),
            Color.argb(105, 108, 117, 125), Color.argb(110, 173, 93, 0));
    }
}
