/*
 * Builds views for an operating status area in code: a bordered card with an accent-tinted icon
 * beside a title and optional detail, and static helpers for labelled fact blocks and notice
 * strips. Every text goes through wrappingText, so it wraps over several lines instead of being
 * cut off. The compact flag shrinks the padding, icon and text sizes, and dp values are converted
 * with the display density and never drop below one pixel.
 */
package app.belleto.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class OperatingStatusCardView extends LinearLayout {
    /**
     * Bare constructor; it sets no id, background or children.
     */
    OperatingStatusCardView(Context context) {
        super(context);
    }

    OperatingStatusCardView(Context context, UiPalette palette,
                            int iconResId, String title, String detail,
                            int accent, boolean compact) {
        super(context);
        setId(R.id.operating_status_card);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.TOP);
        // Compact cards use 7 dp of vertical padding instead of 10; the horizontal padding stays
        // at 9 and 10 dp.
        int padding = compact ? 7 : 10;
        setPadding(dp(9), dp(padding), dp(10), dp(padding));
        setBackground(panelBackground(palette.surfaceElevated, accent));

        ImageView icon = new ImageView(context);
        icon.setId(R.id.operating_status_icon);
        icon.setImageResource(iconResId);
        // The icon uses the same accent colour as the card border, and its content description
        // repeats the title.
        icon.setImageTintList(ColorStateList.valueOf(accent));
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setContentDescription(title);
        int iconSize = dp(compact ? 38 : 46);
        LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        iconParams.setMargins(0, 0, dp(9), 0);
        addView(icon, iconParams);

        // The text column gets width 0 with weight 1, so it fills whatever width the icon leaves.
        LinearLayout copy = new LinearLayout(context);
        copy.setOrientation(VERTICAL);
        copy.setGravity(Gravity.START);
        TextView titleView = wrappingText(context, title,
                compact ? 14 : 16, palette.text, true);
        titleView.setId(R.id.operating_status_title);
        copy.addView(titleView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The detail line is added only when it is not blank, so a null or whitespace detail adds
        // no empty row.
        if (detail != null && !detail.trim().isEmpty()) {
            TextView detailView = wrappingText(context, detail,
                    compact ? 12 : 14, palette.mutedText, false);
            detailView.setId(R.id.operating_status_detail);
            detailView.setPadding(0, dp(3), 0, 0);
            detailView.setLineSpacing(0f, 1.08f);
            copy.addView(detailView, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        addView(copy, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // The card's description joins the title and detail with ". ", so title "Ready" and detail
        // "Listening" read as "Ready. Listening"; with no detail it is the title alone.
        setContentDescription(title + (detail == null || detail.trim().isEmpty()
                ? "" : ". " + detail));
    }

    /**
     * The label is upper-cased with Locale.ROOT and must not be null. A null or blank value is
     * shown as an em dash so the block keeps its height.
     */
    static View fact(Context context, UiPalette palette, String label, String value,
                     int valueColor, boolean compact) {
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(VERTICAL);
        block.setPadding(dp(context, 7), dp(context, compact ? 3 : 5),
                dp(context, 7), dp(context, compact ? 4 : 6));
        block.setBackgroundColor(palette.headerBackground);
        TextView labelView = wrappingText(context, label.toUpperCase(Locale.ROOT),
                10, palette.mutedText, true);
        labelView.setLetterSpacing(0.06f);
        block.addView(labelView);
        TextView valueView = wrappingText(context,
                value == null || value.trim().isEmpty() ? "—" : value,
                compact ? 12 : 14, valueColor, false);
        valueView.setPadding(0, dp(context, 2), 0, 0);
        block.addView(valueView);
        return block;
    }

    /**
     * A single wrapped text strip on the header colour, slightly smaller than fact values.
     */
    static TextView notice(Context context, UiPalette palette, String text,
                           int textColor, boolean compact) {
        TextView notice = wrappingText(context, text,
                compact ? 11 : 12, textColor, false);
        notice.setPadding(dp(context, 7), dp(context, compact ? 3 : 5),
                dp(context, 7), dp(context, compact ? 3 : 5));
        notice.setBackgroundColor(palette.headerBackground);
        return notice;
    }

    static TextView wrappingText(Context context, String text, float sp,
                                 int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text == null ? "" : text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Text wraps over several lines instead of scrolling horizontally or being cut off.
        view.setSingleLine(false);
        view.setHorizontallyScrolling(false);
        view.setEllipsize(null);
        view.setGravity(Gravity.START);
        return view;
    }

    private GradientDrawable panelBackground(int background, int accent) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(background);
        drawable.setStroke(dp(1), accent);
        drawable.setCornerRadius(dp(7));
        return drawable;
    }

    /**
     * Rounds value times density and returns at least 1, so even dp(0) gives one pixel; at density
     * 2.0, dp(7) is 14.
     */
    private int dp(int value) {
        return Math.max(1, Math.round(value * getResources().getDisplayMetrics().density));
    }

    /**
     * Static twin of dp for the static helpers, which have no view instance to get resources from.
     */
    private static int dp(Context context, int value) {
        return Math.max(1, Math.round(value * context.getResources()
                .getDisplayMetrics().density));
    }
}
