/*
 * Builds, entirely in code, a rounded status row with a labeled CQ message on the left and a count
 * badge on the right, all colored from a ThemeColors palette. The constructor creates the views
 * and keeps the two text views it will update later. bind then fills those views from a
 * CommandMatcher and sizes them for compact or regular mode and for wide screens. dp is used
 * throughout, while roundedBox and makeLabel serve the constructor.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

public final class StatusRowView extends LinearLayout {
    public final ThemeColors palette;
    /**
     * Chosen once in the constructor; bind uses it to pick larger text sizes.
     */
    public final boolean wideScreen;
    /**
     * Kept as fields so bind can set text, size and color without looking the views up.
     */
    public final TextView statusMessageView;
    public final TextView countView;

    public StatusRowView(Context context, ThemeColors palette) {
        super(context);
        this.palette = palette;
        // smallestScreenWidthDp is the smaller screen dimension, so this flag does not change when
        // the device rotates.
        this.wideScreen = getResources().getConfiguration().smallestScreenWidthDp >= 600;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        setPadding(dp(7), dp(6), dp(7), dp(6));
        setBackground(roundedBox(
                palette.surface,
                palette.borderStrong,
                dp(8)));

        // Inner vertical box that stacks the fixed caption above the message, drawn as its own
        // rounded box with the surfaceHover fill.
        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(VERTICAL);
        labels.setPadding(dp(8), dp(5), dp(8), dp(5));
        labels.setBackground(roundedBox(
                palette.surfaceHover,
                palette.border,
                dp(5)));

        TextView messageName = makeLabel(Gravity.START, "CQ MESSAGE");
        messageName.setTextColor(palette.secondaryText);
        messageName.setTypeface(Typeface.DEFAULT_BOLD);
        labels.addView(messageName);

        statusMessageView = makeLabel(Gravity.START | Gravity.CENTER_VERTICAL, "");
        statusMessageView.setId(R.id.cq_status_message);
        statusMessageView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        // Caps the message at two lines and cuts it with an ellipsis at the end, so a long message
        // cannot make the row taller.
        statusMessageView.setMaxLines(2);
        statusMessageView.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(statusMessageView, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        countView = makeLabel(Gravity.CENTER, "");
        countView.setId(R.id.cq_status_count);
        countView.setTypeface(Typeface.DEFAULT_BOLD);
        // The 70dp minimum keeps the badge from collapsing when the count text is short or empty.
        countView.setMinWidth(dp(70));
        countView.setBackground(roundedBox(
                palette.surfaceHover,
                palette.border,
                dp(5)));

        // Width 0 with weight 1 gives the message box all the width the wrap_content badge leaves
        // over, with a 5dp gap before the badge.
        LayoutParams messageParams = new LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1f);
        messageParams.setMargins(0, 0, dp(5), 0);
        addView(labels, messageParams);
        // MATCH_PARENT height stretches the badge to the row's height so it lines up with the
        // message box.
        addView(countView, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));
    }

    /**
     * The stroke is always 1dp wide, but radius is taken as pixels, so callers pass dp(...).
     */
    public final GradientDrawable roundedBox(
            int fillColor,
            int strokeColor,
            float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radius);
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * The texts come from the matcher's pattern and filter fields, and the casts throw unless
     * these hold strings or null. Text sizes in sp: compact on a wide screen gives 14 for the
     * message and 12 for the count, while regular on a narrower screen gives 15 and 13.
     */
    public final void bind(CommandMatcher status, boolean compact) {
        statusMessageView.setText((String) status.pattern);
        statusMessageView.setTextSize(compact
                ? (wideScreen ? 14 : 12)
                : (wideScreen ? 17 : 15));
        countView.setText((String) status.filter);
        countView.setTextSize(compact
                ? (wideScreen ? 12 : 11)
                : (wideScreen ? 14 : 13));
        // A strict matcher shows its count in the palette's green; otherwise the count uses the
        // primary text color.
        countView.setTextColor(status.strict
                ? palette.green
                : palette.primaryText);
        // Sets the row's minimum height to 64dp in compact mode or 76dp in regular mode.
        setMinimumHeight(dp(compact ? 64 : 76));
    }

    /**
     * Converts dp to pixels with the display density, rounded to the nearest pixel: 7dp at density
     * 2.625 is 18.375, which becomes 18.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Each label starts in the primary text color with 7dp side and 4dp vertical padding; callers
     * then override the color or typeface where needed.
     */
    public final TextView makeLabel(int gravity, String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(palette.primaryText);
        label.setGravity(gravity);
        label.setPadding(dp(7), dp(4), dp(7), dp(4));
        return label;
    }
}
