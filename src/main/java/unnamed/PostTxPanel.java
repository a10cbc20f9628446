package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The CQ progress card: a label over a thin bar. It is built once and rebound on each refresh,
 * so the card keeps its views while the operating screen redraws.
 */
public final class PostTxPanel extends LinearLayout {
    public final ThemeColors colors;
    public final float density;
    public final TextView labelView;
    public final ProgressBar bar;

    public PostTxPanel(Context context, ThemeColors colors) {
        super(context);
        this.colors = colors;
        this.density = context.getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(colors.surface);
        background.setCornerRadius(dp(7));
        background.setStroke(dp(1), colors.border);
        setBackground(background);
        labelView = new TextView(context);
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        addView(labelView);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(colors.divider));
        // The label already says how far the run is; the bar adds nothing for a screen reader.
        bar.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(5)));
    }

    public int dp(int value) {
        return Math.round(value * density);
    }

    public void bind(ProgressInfo info, boolean compact) {
        int padding = compact ? dp(4) : dp(8);
        setPadding(padding, padding, padding, padding);
        labelView.setText(info.label);
        labelView.setTextSize(compact ? 13 : 15);
        // An idle card is drawn muted; an active or stopping CQ run uses the accent.
        int color = info.cqContext ? colors.accent : colors.secondaryText;
        labelView.setTextColor(color);
        bar.setProgressTintList(ColorStateList.valueOf(color));
        bar.setProgress(Math.max(0, Math.min(100, info.progress)));
    }
}
