/*
 * Builds the header of the spots screen. One row holds a title and the band and mode labels, and a
 * second row holds four tappable spot-count labels for PSK Reporter, POTA, SOTA and WWFF. A
 * space-weather label and an options button sit beside them, and everything is wrapped in a
 * ResponsiveLinearLayout root. The first constructor creates all of these through the
 * SpotsController and wires every count label to a click listener. The second constructor only
 * stores views built elsewhere. updateCount later redraws one count label's number, description
 * and tint.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.function.Supplier;

public final class SpotsTitleBar {

    /**
     * Typed as Object. In the first constructor it holds the ResponsiveLinearLayout and is cast to
     * View wherever it is used.
     */
    public final Object root;
    public final Object optionsButton;
    public final View pskCountView;
    public final TextView potaCountView;
    public final TextView sotaCountView;
    public final TextView wwffCountView;
    public final TextView spaceWeatherView;
    public final TextView bandView;
    public final View modeView;
    /**
     * Only the second constructor assigns this, so it stays null after the first.
     */
    public Object extra;
    // The spot summary the counts were last drawn from; the count buttons list its stations.
    public Object holder;
    public final Object controller;
    // The controller again, under the name the panel listeners read it by.
    public final Object host;

    public SpotsTitleBar(SpotsController spotsController, Band band, FtMode ftMode) {
        this.controller = spotsController;
        this.host = spotsController;
        LinearLayout header = spotsController.createRow();
        ThemeColors tc = spotsController.settings;
        LinearLayout controls = spotsController.createRow();

        // Title label
        Context presenter = spotsController.activity;
        String placeholder = "--";
        // Screens narrower than 600dp count as narrow. On them the space-weather label loses its
        // icon, gets smaller text and a 72dp instead of 96dp minimum width, and the root's side
        // padding is trimmed.
        boolean isNarrow = presenter.getResources().getConfiguration().screenWidthDp < 600;
        TextView titleLbl = spotsController.createLabel(presenter.getString(R.string.spots_title));
        titleLbl.setId(R.id.spots_title_label);
        titleLbl.setTextSize(20.0f);
        titleLbl.setTypeface(Typeface.DEFAULT_BOLD);
        titleLbl.setSingleLine(true);
        titleLbl.setContentDescription(presenter.getString(R.string.spots_title));
        header.addView(titleLbl, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        // Band label
        String bandText = band == null ? placeholder : band.label;
        String bandDescription = "Band ".concat(bandText);
        bandView = spotsController.createHeaderLabel(R.id.spots_title_band, R.drawable.ic_band, tc.primaryText, bandText, bandDescription);
        header.addView(bandView);

        // Mode label
        String modeText = ftMode == null ? placeholder : ftMode.label;
        String modeDescription = "Mode ".concat(modeText);
        modeView = spotsController.createHeaderLabel(R.id.spots_title_mode, R.drawable.ic_digital_mode, tc.primaryText, modeText, modeDescription);
        header.addView(modeView);

        // Count labels
        pskCountView = spotsController.createHeaderLabel(R.id.spots_title_psk_count, R.drawable.ic_psk_reporter, tc.secondaryText, "0", "0 PSK Reporter spots");
        potaCountView = spotsController.createHeaderLabel(R.id.spots_title_pota_count, R.drawable.ic_pota_tree, tc.secondaryText, "0", "0 POTA spots");
        sotaCountView = spotsController.createHeaderLabel(R.id.spots_title_sota_count, R.drawable.ic_sota_mountain, tc.secondaryText, "0", "0 SOTA spots");
        wwffCountView = spotsController.createHeaderLabel(R.id.spots_title_wwff_count, R.drawable.ic_wwff_leaf, tc.secondaryText, "0", "0 WWFF spots");
        // The indexes 0 to 3 given to SpotsCountClick pair with the PSK Reporter, POTA, SOTA and
        // WWFF labels in this order. pskCountView is declared as View, so it needs the cast.
        setupCountButton((TextView) pskCountView, "PSK Reporter", new SpotsCountClick(this, 0));
        setupCountButton(potaCountView, "POTA", new SpotsCountClick(this, 1));
        setupCountButton(sotaCountView, "SOTA", new SpotsCountClick(this, 2));
        setupCountButton(wwffCountView, "WWFF", new SpotsCountClick(this, 3));

        // Count labels in controls row
        controls.addView(pskCountView);
        controls.addView(potaCountView);
        controls.addView(sotaCountView);
        controls.addView(wwffCountView);

        // Space weather label
        spaceWeatherView = spotsController.createHeaderLabel(R.id.spots_title_space_weather, R.drawable.ic_sun, tc.secondaryText, "HF \u00b7 --", "Space weather unavailable");
        // Narrow screens remove every compound drawable, which includes the sun icon added just
        // above.
        if (isNarrow) {
            spaceWeatherView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
        spaceWeatherView.setPadding(DisplayUtils.dpToPx(presenter, 4), DisplayUtils.dpToPx(presenter, 2), DisplayUtils.dpToPx(presenter, 4), DisplayUtils.dpToPx(presenter, 2));
        spaceWeatherView.setMinWidth(DisplayUtils.dpToPx(presenter, isNarrow ? 72 : 96));
        if (isNarrow) {
            spaceWeatherView.setTextSize(11f);
        }
        // The 48dp minimum height matches the minimum size given to the count labels and the
        // options button.
        spaceWeatherView.setMinHeight(DisplayUtils.dpToPx(presenter, 48));
        spaceWeatherView.setGravity(Gravity.CENTER);
        spaceWeatherView.setSingleLine(false);
        spaceWeatherView.setMaxLines(2);
        spaceWeatherView.setShadowLayer(3f, 0f, 1f, Color.BLACK);
        // Color 0 is fully transparent, so only the text and its black shadow are drawn.
        spaceWeatherView.setBackgroundColor(0);

        // Options button
        optionsButton = new Button(presenter);
        Button opts = (Button) optionsButton;
        opts.setId(R.id.spots_options);
        opts.setText(R.string.spots_options);
        opts.setAllCaps(false);
        opts.setMinHeight(DisplayUtils.dpToPx(presenter, 48));
        // Button styling is left to the controller's host rather than set here.
        spotsController.host.styleButton(opts);

        // Root row holding both rows, the space weather label and the options button
        root = new ResponsiveLinearLayout(presenter, header, controls, spaceWeatherView, opts);
        ((View) root).setId(R.id.spots_title);
        ((View) root).setPadding(DisplayUtils.dpToPx(presenter, isNarrow ? 8 : 18), DisplayUtils.dpToPx(presenter, 12), DisplayUtils.dpToPx(presenter, isNarrow ? 4 : 12), 0);
        ((View) root).setBackgroundColor(tc.surfaceAlt);

    }

    /**
     * Makes a label act as a button with a minimum of 48dp by 48dp and centred text. It appends ".
     * Tap for station list." to the label's current description, so with the initial "0 POTA
     * spots" it reads "0 POTA spots. Tap for station list.". Clicks go to an ActionClickListener
     * that receives this bar, the source name, the supplier and 17.
     */
    public void setupCountButton(TextView label, String source, Supplier func) {
        label.setClickable(true);
        label.setFocusable(true);
        Activity activity = ((SpotsController) this.controller).activity;
        label.setMinWidth(DisplayUtils.dpToPx(activity, 48));
        label.setMinHeight(DisplayUtils.dpToPx(activity, 48));
        label.setGravity(Gravity.CENTER);
        CharSequence desc = label.getContentDescription();
        label.setContentDescription(((Object) desc) + ". Tap for station list.");
        label.setOnClickListener(new ActionClickListener(this, source, func, 17));
    }

    /**
     * Negative counts are shown as 0. For example, count -3 with label "POTA" gives the text "0"
     * and the description "0 POTA spots. Tap for station list.". Active labels take accentColor
     * for both the text and the icon tint. Inactive labels take the theme's secondaryText.
     */
    public void updateCount(TextView tv, int count, String label, int accentColor, boolean isActive) {
        int c = Math.max(0, count);
        tv.setText(String.valueOf(c));
        tv.setContentDescription(c + " " + label + " spots. Tap for station list.");
        int color = isActive ? accentColor : ((SpotsController) this.controller).settings.secondaryText;
        tv.setTextColor(color);
        tv.setCompoundDrawableTintList(ColorStateList.valueOf(color));
    }

    /**
     * Only assigns the given views and sets host to the same controller. Unlike the first
     * constructor it adds no listeners, styling, padding or layout.
     */
    public SpotsTitleBar(Object root, Object optionsButton, View pskCountView, EditText potaCountView,
            EditText sotaCountView, EditText wwffCountView, EditText spaceWeatherView, TextView bandView,
            View modeView, View extra, Object controller) {
        this.root = root;
        this.optionsButton = optionsButton;
        this.pskCountView = pskCountView;
        this.potaCountView = potaCountView;
        this.sotaCountView = sotaCountView;
        this.wwffCountView = wwffCountView;
        this.spaceWeatherView = spaceWeatherView;
        this.bandView = bandView;
        this.modeView = modeView;
        this.extra = extra;
        this.controller = controller;
        this.host = controller;
    }

}
