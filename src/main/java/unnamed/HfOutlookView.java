/*
 * Builds all child views in code from the outlook model. onMeasure chooses how many columns fit
 * the width at the current font scale, and it calls rebuild whenever that count changes. rebuild
 * discards every child and recreates three sections, one after another: an observed-metrics grid,
 * band-condition cells and one card per forecast day, each followed by its notes. Callers set
 * outlook and note and then call rebuild; nothing is drawn while outlook is null.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.List;

// HF outlook presentation: observed space weather scales, daylight/darkness band
// conditions and NOAA forecast days with their limitations.
public final class HfOutlookView extends LinearLayout {
    /**
     * Colours are resolved once from the context, so every view rebuild creates uses the same
     * palette.
     */
    public final ThemeColors theme;
    /**
     * rebuild reads primary as observed entries, band as band conditions and secondary as forecast
     * rows, casting the first and last to lists.
     */
    public ChannelGroup outlook;
    /**
     * Added as the first note under the forecast heading, ahead of the day cards.
     */
    public String note;
    /**
     * Stays 0 until the first measure with a bounded width, which is why rebuild clamps it to at
     * least 1.
     */
    public int columns;

    public HfOutlookView(Context app) {
        super(app);
        theme = ThemeColors.forContext(app);
        setId(R.id.spots_hf_band_outlook);
        setOrientation(VERTICAL);
        setPadding(dp(4), dp(4), dp(4), dp(4));
    }

    /**
     * A negative value means no reading and shows as a dash; for example (40, true) gives "40%",
     * (3, false) gives "3", and (-1, true) gives the dash.
     */
    public static String formatValue(int value, boolean percent) {
        return value < 0 ? "—" : value + (percent ? "%" : "");
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width gives no size to divide, so the column count is left unchanged.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // This is the width inside the padding, converted from pixels to dp and truncated.
            int availableDp = (int) ((MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft()
                    - getPaddingRight()) / getResources().getDisplayMetrics().density);
            float scale = getResources().getConfiguration().fontScale;
            // Font scales below 1 count as 1, so small fonts never allow more columns than the
            // unscaled width would; a NaN or infinite scale also falls back to 1.
            float safeScale = Float.isFinite(scale) ? Math.max(1.0f, scale) : 1.0f;
            // Each column takes about 120 dp times the font scale, and the result is clamped to
            // 1..5; for example, 400 dp at scale 1.3 gives 400 / 156 = 2 columns.
            int next = Math.max(1, Math.min(5, (int) (availableDp / (safeScale * 120.0f))));
            // Rebuilding only on a change stops every measure pass from recreating the children;
            // because it runs before super.onMeasure, the new children are measured in this same
            // pass.
            if (next != columns) {
                columns = next;
                rebuild();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void rebuild() {
        // Without a model there is nothing to show, so the current children are kept.
        if (outlook == null) return;
        removeAllViews();
        addSectionHeader(getContext().getString(R.string.hf_dashboard_observed));
        var currentMetrics = new ArrayList<View>();
        for (RateLimitEntry entry : (List<RateLimitEntry>) outlook.primary) {
            // Source ordinals 0 to 4 each pick a label; any other ordinal throws
            // IncompatibleClassChangeError.
            String label = switch (entry.source.ordinal()) {
                case 0 -> getContext().getString(R.string.hf_dashboard_blackout);
                case 1 -> getContext().getString(R.string.hf_dashboard_geomagnetic);
                case 2 ->
                    getContext().getString(R.string.hf_dashboard_radiation);
                case 3 -> "Kp";
                case 4 -> "F10.7";
                default -> throw new IncompatibleClassChangeError();
            };
            // A key of "—" marks a missing reading and is greyed; otherwise active entries are
            // orange and the rest use the accent colour.
            int color = entry.key.equals("—")
                    ? theme.secondaryText
                    : entry.active ? theme.orange : theme.accent;
            View cell = createMetricCell(entry.count, entry.limit, color, label, entry.key);
            // The tag carries the enum name, for example hf-observation-KP, so a cell can be found
            // with findViewWithTag.
            cell.setTag("hf-observation-" + entry.source.name());
            // Only the Kp cell gets a fixed id.
            if (entry.source == SpaceWeatherKind.KP) {
                cell.setId(R.id.spots_space_weather_metrics);
            }
            currentMetrics.add(cell);
        }
        // Math.max guards against columns still being 0 before the first measure, since
        // arrangeRows steps by the column count and would never advance with 0.
        LinearLayout observedGrid = arrangeRows(Math.max(1, columns), currentMetrics);
        observedGrid.setId(R.id.spots_space_weather_scales);
        addView(observedGrid);
        addNote(outlook.label);
        if (outlook.enabled) {
            addNote(getContext().getString(R.string.noaa_forecast_clock_uncertain));
        }

        addSectionHeader(getContext().getString(R.string.hf_dashboard_bands));
        ScanSession forecast = outlook.band;
        // When band conditions are inactive, the section shows only their tag note, with no
        // daylight line and no cells.
        if (!forecast.active) {
            addNote(forecast.tag);
        } else {
            addNote(getContext().getString(
                    forecast.verbose ? R.string.hf_dashboard_daylight
                            : R.string.hf_dashboard_darkness));
            var forecastMetrics = new ArrayList<View>();
            for (SpotKey entry : (List<SpotKey>) forecast.items) {
                // This is an identity comparison: the current band is the very grid object that
                // the forecast names as its source.
                boolean current = entry.grid == forecast.source;
                String label = entry.grid.label
                        .concat(current ? " · " + getContext().getString(R.string.hf_dashboard_current) : "");
                // Rating ordinals 0..2 pick text and colour in parallel: favourable with success,
                // mixed with orange, caution with danger.
                String value = switch (entry.value.ordinal()) {
                    case 0 ->
                        getContext().getString(R.string.hf_dashboard_favorable);
                    case 1 ->
                        getContext().getString(R.string.hf_dashboard_mixed);
                    case 2 ->
                        getContext().getString(R.string.hf_dashboard_caution);
                    default -> throw new IncompatibleClassChangeError();
                };
                int color = switch (entry.value.ordinal()) {
                    case 0 -> theme.success;
                    case 1 -> theme.orange;
                    case 2 -> theme.danger;
                    default -> throw new IncompatibleClassChangeError();
                };
                // Passing -1 as the value leaves the cell without a progress bar.
                View cell = createMetricCell(-1, 0, color, label, value);
                cell.setTag("hf-band-".concat(entry.grid.label));
                // This replaces the background set in createMetricCell. The current band gets a
                // focus-ring fill and an accent stroke, and the others keep the surface fill with
                // a stroke in their rating colour.
                cell.setBackground(createCardBackground(
                        current ? theme.focusRing : theme.surface,
                        current ? theme.accent : color));
                forecastMetrics.add(cell);
            }
            addView(arrangeRows(Math.max(1, columns), forecastMetrics));
            addNote(forecast.tag);
        }

        addSectionHeader(getContext().getString(R.string.noaa_forecast_title));
        addNote(note);
        for (FlagState row : (List<FlagState>) outlook.secondary) {
            ForecastEntry value = row.target;
            String day = value.label;
            // visible is read as expired, which greys the title and bars; expired takes priority
            // over locked, which adds the today suffix.
            boolean expired = row.visible;
            var container = new LinearLayout(getContext());
            container.setOrientation(VERTICAL);
            container.setPadding(dp(6), dp(6), dp(6), dp(6));
            container.setBackground(createCardBackground(theme.surface, theme.border));
            String title = day + (expired
                    ? " · " + getContext().getString(R.string.noaa_forecast_expired)
                    : row.locked
                    ? " · " + getContext().getString(R.string.hf_dashboard_today) : "");
            container.addView(createText(14,
                    expired ? theme.secondaryText : theme.primaryText, title, true));
            int color = expired ? theme.secondaryText : theme.accent;
            // G is scaled against 5, while the R and S values are scaled against 100 and shown as
            // percentages; a negative level shows a dash and no bar.
            List<View> metrics = List.of(
                    createMetricCell(value.gLevel, 5, color, "G",
                            formatValue(value.gLevel, false)),
                    createMetricCell(value.r12Level, 100, color, "R1–2",
                            formatValue(value.r12Level, true)),
                    createMetricCell(value.r35Level, 100, color, "R3–5",
                            formatValue(value.r35Level, true)),
                    createMetricCell(value.s1Level, 100, color, "S≥1",
                            formatValue(value.s1Level, true)));
            // Each card holds exactly four metrics, so more than four columns would leave nothing
            // to fill them.
            container.addView(arrangeRows(Math.min(4, Math.max(1, columns)), metrics));
            container.setTag("hf-forecast-" + day);
            var layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.topMargin = dp(6);
            addView(container, layout);
        }
        // An empty forecast list gets neither note; one or two rows also get the partial note
        // ahead of the limitation note.
        if (!outlook.secondary.isEmpty()) {
            if (outlook.secondary.size() < 3) {
                addNote(getContext().getString(R.string.noaa_forecast_partial));
            }
            addNote(getContext().getString(R.string.noaa_forecast_limitation));
        }
    }

    /**
     * Splits cells into rows of columnCount and gives each cell width 0 and weight 1, so the cells
     * in a row share its width evenly. For example, 5 cells in 2 columns give rows of 2, 2 and 1,
     * and the single cell fills its whole row. columnCount must be positive for the loop to
     * advance.
     */
    public LinearLayout arrangeRows(int columnCount, List<View> cells) {
        var grid = new LinearLayout(getContext());
        grid.setOrientation(VERTICAL);
        for (int index = 0; index < cells.size(); index += columnCount) {
            var row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            for (int column = index; column < Math.min(index + columnCount, cells.size()); column++) {
                var layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                layout.setMargins(dp(2), dp(3), dp(2), dp(3));
                row.addView(cells.get(column), layout);
            }
            grid.addView(row);
        }
        return grid;
    }

    public void addSectionHeader(String value) {
        var text = createText(16, theme.primaryText, value, true);
        text.setPadding(dp(2), dp(10), dp(2), dp(4));
        addView(text);
    }

    public void addNote(String value) {
        addView(createText(12, theme.secondaryText, value, false));
    }

    /**
     * Puts the label above the value text; a progress bar is added only when value >= 0 and max >
     * 0, and it is hidden from accessibility because the text already carries the value.
     */
    public LinearLayout createMetricCell(int value, int max, int color, String label, String text) {
        var cell = new LinearLayout(getContext());
        cell.setOrientation(VERTICAL);
        cell.setPadding(dp(7), dp(6), dp(7), dp(6));
        cell.setBackground(createCardBackground(theme.surface, theme.border));
        cell.addView(createText(12, theme.secondaryText, label, false));
        cell.addView(createText(18, color, text, true));
        if (value >= 0 && max > 0) {
            var progress = new ProgressBar(getContext(), null,
                    android.R.attr.progressBarStyleHorizontal);
            progress.setMax(max);
            progress.setProgress(value);
            progress.setProgressTintList(ColorStateList.valueOf(color));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(theme.divider));
            progress.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            cell.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(5)));
        }
        return cell;
    }

    public TextView createText(
            int sizeSp,
            int color,
            String text,
            boolean bold
    ) {
        var view = new TextView(getContext());
        view.setText(text);
        // setTextSize with a bare number uses sp, so sizes follow the user's font setting.
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * Builds a rounded card with 7 dp corners and a 1 dp stroke, converted to pixels for the
     * current density.
     */
    public GradientDrawable createCardBackground(int fill, int stroke) {
        var drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(7));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    public int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel; for example, 4 dp at density 2.75
        // gives 11 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
