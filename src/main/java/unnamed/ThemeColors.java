/*
 * Holds one immutable palette of colour ints for the light or dark theme. forContext, and its
 * wrappers from and a, test the night bits of the context's uiMode and pass one of two fixed sets
 * of 28 colours to the constructor. The constructor stores them, derives dangerTint, highlight,
 * onHighlight and link from the dark flag, and copies base colours into many alias fields. Every
 * call builds a new instance, so a night-mode change shows only in palettes made afterwards.
 * satelliteModeActive is the only mutable field, and it starts out false on each new instance.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

/**
 * Color palette for the light and dark themes, picked from the system's night mode setting.
 */
public final class ThemeColors {

    /**
     * True only when uiMode reports night mode yes; undefined or no night mode yields the light
     * palette. The constructor also uses it to choose the derived colours.
     */
    public final boolean dark;
    // Whether the map is drawn in its satellite style; the map has no such style, so nothing sets it.
    public boolean satelliteModeActive;

    // Surfaces
    public final int windowBackground;
    /**
     * The light palette passes Color.WHITE here, and also for surfaceAlt, surfaceSunken,
     * accentDark and shadow.
     */
    public final int cardBackground;
    /**
     * Read as headerBackground too, while raisedSurface takes surfaceAlt instead.
     */
    public final int surface;
    /**
     * In the dark palette this gets the same value as surface.
     */
    public final int surfaceAlt;
    /**
     * In the dark palette this equals inputBackground.
     */
    public final int surfaceSunken;
    /**
     * Also feeds stageFill and accentBackground.
     */
    public final int surfaceHover;

    // Text
    public final int primaryText;
    /**
     * Six aliases read this value, from textSecondary to secondaryColor.
     */
    public final int secondaryText;

    // Lines and borders
    public final int border;
    public final int borderStrong;
    public final int focusRing;

    // Interactive
    public final int accent;
    public final int accentLight;
    public final int accentDark;
    public final int onAccent;
    public final int inputBackground;

    // Status colors
    public final int warning;
    /**
     * Feeds successColor and positive. The dark palette's successTint reuses this colour's RGB,
     * while the light palette's successTint reuses green's.
     */
    public final int success;
    public final int danger;
    /**
     * In the dark palette this equals danger.
     */
    public final int dangerStrong;
    /**
     * Not a constructor parameter; it is set from the dark flag and danger.
     */
    public final int dangerTint;
    /**
     * The four tints are built with Color.argb with partial alpha, unlike the opaque Color.rgb
     * base colours, so they blend with what lies beneath.
     */
    public final int successTint;
    public final int errorTint;
    public final int neutralTint;
    /**
     * In both palettes this reuses orange's RGB with a lower alpha.
     */
    public final int warningTint;

    public final int orange;
    public final int green;

    // Elevation
    public final int shadow;
    /**
     * Also feeds disabledOutline, unlike the other outline aliases, which take border.
     */
    public final int divider;

    /**
     * Text highlight fill behind highlighted text segments.
     */
    public final int highlight;

    /**
     * Text color to use on top of {@link #highlight} background.
     */
    public final int onHighlight;

    /**
     * Hyperlink color; teal in both themes.
     */
    public final int link;

    // The same colors under the names the panels and renderers read; each is one of the fields
    // above, so the two themes stay consistent.
    // Text under the names the panels use
    public final int text, textPrimary, textColor, contrastText, onTx, onCurrent, textSecondary,
            mutedColor, mutedTextColor, noteColor, idleColor, secondaryColor;
    // Lines
    public final int outline, outlineColor, borderColor, boundary, disabledOutline;
    // Surfaces
    public final int background, backgroundColor, panelColor, panelBackground, cardFill, rowBackground,
            headerBackground, raisedSurface, stageFill, accentBackground, mutedPanelColor,
            mutedBackground;
    // Accent and selection
    public final int accentColor, activeColor, currentFill, selectedBackground, directedBackground,
            emphasisColor;
    // Status
    public final int alertColor, alertStroke, error, errorColor, errorStatus, alertFill, errorFill,
            dangerFill, txFill, successColor,
            successFill, workedBackground, warningColor, warnColor, positive, actionBackground, neutral;

    /**
     * All 28 colour parameters are ints in a fixed order that differs from the field declarations,
     * for inputBackground, focusRing and onAccent in particular. A swapped argument still
     * compiles, so match positions against this list when editing forContext.
     */
    public ThemeColors(boolean dark, int windowBackground, int cardBackground, int surface,
            int surfaceAlt, int surfaceSunken, int surfaceHover, int primaryText,
            int secondaryText, int border, int borderStrong, int accent, int accentLight,
            int accentDark, int inputBackground, int focusRing, int onAccent, int warning,
            int success, int danger, int dangerStrong, int orange, int green, int shadow,
            int divider, int successTint, int errorTint, int neutralTint, int warningTint) {
        this.dark = dark;
        this.windowBackground = windowBackground;
        this.cardBackground = cardBackground;
        this.surface = surface;
        this.surfaceAlt = surfaceAlt;
        this.surfaceSunken = surfaceSunken;
        this.surfaceHover = surfaceHover;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.border = border;
        this.borderStrong = borderStrong;
        this.accent = accent;
        this.accentLight = accentLight;
        this.accentDark = accentDark;
        this.inputBackground = inputBackground;
        this.focusRing = focusRing;
        this.onAccent = onAccent;
        this.warning = warning;
        this.success = success;
        this.danger = danger;
        this.dangerStrong = dangerStrong;
        // Dark mode uses a darker red field; light mode reuses the danger color.
        this.dangerTint = dark ? Color.rgb(0xa6, 0x20, 0x20) : danger;
        this.orange = orange;
        this.green = green;
        this.shadow = shadow;
        this.divider = divider;
        this.successTint = successTint;
        this.errorTint = errorTint;
        this.neutralTint = neutralTint;
        this.warningTint = warningTint;
        // Both highlight values have partial alpha, and directedBackground copies whichever one is
        // chosen.
        this.highlight = dark
                ? Color.argb(0x78, 0xff, 0xd6, 0x00)
                : Color.argb(0x68, 0xff, 0xea, 0x00);
        // In dark mode highlighted text keeps the passed primaryText colour; light mode uses a
        // fixed colour instead.
        this.onHighlight = dark ? primaryText : Color.rgb(0x14, 0x14, 0x00);
        this.link = dark ? Color.rgb(0x69, 0xdf, 0xd0) : Color.rgb(0x00, 0x69, 0x5e);
        // Names the panels read for the colors above.
        this.text = this.primaryText;
        this.textPrimary = this.primaryText;
        this.textColor = this.primaryText;
        this.contrastText = this.primaryText;
        this.onTx = this.primaryText;
        this.onCurrent = this.primaryText;
        this.textSecondary = this.secondaryText;
        this.mutedColor = this.secondaryText;
        this.mutedTextColor = this.secondaryText;
        this.noteColor = this.secondaryText;
        this.idleColor = this.secondaryText;
        this.secondaryColor = this.secondaryText;
        this.outline = this.border;
        this.outlineColor = this.border;
        this.borderColor = this.border;
        this.boundary = this.border;
        this.disabledOutline = this.divider;
        this.background = this.windowBackground;
        this.backgroundColor = this.windowBackground;
        this.panelColor = this.cardBackground;
        this.panelBackground = this.cardBackground;
        this.cardFill = this.cardBackground;
        this.rowBackground = this.cardBackground;
        this.headerBackground = this.surface;
        this.raisedSurface = this.surfaceAlt;
        this.stageFill = this.surfaceHover;
        this.accentBackground = this.surfaceHover;
        this.mutedPanelColor = this.surfaceSunken;
        this.mutedBackground = this.surfaceSunken;
        this.accentColor = this.accent;
        this.emphasisColor = this.accent;
        this.activeColor = this.accent;
        // Selection and current fills use focusRing, not accent.
        this.currentFill = this.focusRing;
        this.selectedBackground = this.focusRing;
        this.directedBackground = this.highlight;
        this.alertColor = this.danger;
        this.alertStroke = this.danger;
        this.error = this.danger;
        this.errorColor = this.danger;
        this.errorStatus = this.danger;
        // Error fills, including txFill, take the translucent errorTint, while the error line
        // colours take the opaque danger.
        this.alertFill = this.errorTint;
        this.errorFill = this.errorTint;
        this.dangerFill = this.errorTint;
        this.txFill = this.errorTint;
        this.successColor = this.success;
        this.successFill = this.successTint;
        this.workedBackground = this.successTint;
        this.warningColor = this.warning;
        this.warnColor = this.warning;
        this.positive = this.success;
        this.actionBackground = this.warningTint;
        this.neutral = this.neutralTint;
    }

    /** Same as forContext. */
    public static ThemeColors from(Context context) {
        return forContext(context);
    }

    /** Same as forContext, for an activity. */
    public static ThemeColors a(Activity activity) {
        return forContext(activity);
    }

    /**
     * Each call reads the current configuration and allocates a new palette; nothing is cached.
     */
    public static ThemeColors forContext(Context context) {
        // Only the night bits of uiMode are compared, so the other uiMode bits don't affect the
        // choice.
        boolean dark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (dark) {
            // Dark palette: onAccent, the sixteenth colour, is Color.WHITE here, and several pairs
            // repeat, as noted on the fields.
            return new ThemeColors(
                    true,
                    Color.rgb(0x0d, 0x16, 0x20),
                    Color.rgb(0x14, 0x20, 0x2d),
                    Color.rgb(0x1a, 0x26, 0x33),
                    Color.rgb(0x1a, 0x26, 0x33),
                    Color.rgb(0x11, 0x1c, 0x28),
                    Color.rgb(0x1e, 0x2c, 0x3b),
                    Color.rgb(0xed, 0xf3, 0xfa),
                    Color.rgb(0xac, 0xba, 0xc9),
                    Color.rgb(0x34, 0x44, 0x54),
                    Color.rgb(0x48, 0x5e, 0x74),
                    Color.rgb(0x83, 0xbd, 0xff),
                    Color.rgb(0x6f, 0xb8, 0xff),
                    Color.rgb(0x09, 0x21, 0x39),
                    Color.rgb(0x11, 0x1c, 0x28),
                    Color.rgb(0x15, 0x4e, 0x81),
                    Color.WHITE,
                    Color.rgb(0xff, 0xcc, 0x52),
                    Color.rgb(0x29, 0xd6, 0x69),
                    Color.rgb(0xff, 0x6f, 0x5b),
                    Color.rgb(0xff, 0x6f, 0x5b),
                    Color.rgb(0xff, 0xb2, 0x46),
                    Color.rgb(0x46, 0xe6, 0x7a),
                    Color.rgb(0x03, 0x05, 0x09),
                    Color.rgb(0x19, 0x23, 0x2d),
                    Color.argb(0x78, 0x29, 0xd6, 0x69),
                    Color.argb(0x87, 0xe2, 0x34, 0x34),
                    Color.argb(0x70, 0x74, 0x7e, 0x89),
                    Color.argb(0x76, 0xff, 0xb2, 0x46)
            );
        }
        // Light palette; its onHighlight and link values are fixed in the constructor rather than
        // passed here.
        return new ThemeColors(
                false,
                Color.rgb(0xf2, 0xf4, 0xf7),
                Color.WHITE,
                Color.rgb(0xe8, 0xee, 0xf5),
                Color.WHITE,
                Color.WHITE,
                Color.rgb(0xdd, 0xe5, 0xee),
                Color.rgb(0x11, 0x18, 0x20),
                Color.rgb(0x4c, 0x58, 0x67),
                Color.rgb(0xa9, 0xb8, 0xc8),
                Color.rgb(0x56, 0x67, 0x78),
                Color.rgb(0x00, 0x5c, 0xb5),
                Color.rgb(0x00, 0x3d, 0x82),
                Color.WHITE,
                Color.rgb(0xf5, 0xf8, 0xfc),
                Color.rgb(0xcf, 0xe2, 0xfa),
                Color.rgb(0x0a, 0x18, 0x28),
                Color.rgb(0xb0, 0x5d, 0x00),
                Color.rgb(0x00, 0x7e, 0x42),
                Color.rgb(0xc5, 0x22, 0x22),
                Color.rgb(0x87, 0x00, 0x00),
                Color.rgb(0xad, 0x5d, 0x00),
                Color.rgb(0x00, 0x88, 0x48),
                Color.WHITE,
                Color.rgb(0xd1, 0xdb, 0xe6),
                Color.argb(0x68, 0x00, 0x88, 0x48),
                Color.argb(0x70, 0xc5, 0x22, 0x22),
                Color.argb(0x69, 0x6c, 0x75, 0x7d),
                Color.argb(0x6e, 0xad, 0x5d, 0x00)
        );
    }
}
