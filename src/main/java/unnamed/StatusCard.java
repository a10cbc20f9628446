package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A card of the operating screen: a horizontal row whose look the renderer sets, with helpers for
 * its labels and for the one-line banner cards.
 */
public final class StatusCard extends LinearLayout {

    public StatusCard(Context context) {
        super(context);
    }

    public int dp(int value) {
        return dp(getContext(), value);
    }

    public static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    /** A wrapping label of the given size (sp) and color, bold when asked. */
    public static TextView label(Context context, String text, int sizeSp, int color, boolean bold) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        label.setTextColor(color);
        if (bold) {
            label.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return label;
    }

    /**
     * A one-line notice card: the text in color on the theme's card background, framed in the
     * same color. Compact mode uses the smaller text and padding.
     */
    public static StatusCard banner(Context context, ThemeColors theme, String text, int color, boolean compact) {
        StatusCard card = new StatusCard(context);
        card.setOrientation(HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        int padding = card.dp(compact ? 8 : 12);
        card.setPadding(padding, card.dp(compact ? 6 : 9), padding, card.dp(compact ? 6 : 9));
        GradientDrawable background = new GradientDrawable();
        background.setColor(theme.cardBackground);
        background.setStroke(card.dp(1), color);
        background.setCornerRadius(card.dp(7));
        card.setBackground(background);
        TextView label = label(context, text, compact ? 13 : 15, color, true);
        card.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        card.setContentDescription(text);
        return card;
    }
}
