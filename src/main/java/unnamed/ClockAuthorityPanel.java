package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.MainPanelController;
import app.belleto.app.R;

/**
 * Builds the clock authority view either as a standalone dialog or as a layout embedded elsewhere.
 * Each refresh restyles it from a ClockState2 snapshot. The view fields stay null until buildPanel
 * runs.
 */
public final class ClockAuthorityPanel {

    public final Activity activity;

    public final ThemeColors palette;

    public final MainActivityBridge dimens;

    public AlertDialog dialog;

    public LinearLayout attachedLayout;

    public LinearLayout statusCard;

    public TextView statusText;

    public TextView utcText;

    public TextView sourceText;

    public TextView freshnessText;

    public TextView confidenceText;

    public ClockSourceRow gnssRow;

    public ClockSourceRow androidTimeRow;

    public LinearLayout manualCard;

    public TextView manualTimeLabel;

    public TextView activeBadge;

    public TextView manualStatusText;

    public EditText utcEditText;

    public Button setUtcButton;

    public LinearLayout decodeSyncCard;

    public TextView decodeSyncLabel;

    public TextView decodeSyncStatusText;

    public Button runDecodeSyncButton;

    public ClockAuthorityPanel(Activity activity, ThemeColors palette, MainActivityBridge dimens) {
        super();
        this.activity = activity;
        this.palette = palette;
        this.dimens = dimens;
    }

    /**
     * Caps are off so labels keep their own casing. The minimum height of 48 is scaled through
     * getRigLevel, like every other size here.
     */
    public final Button createButton(String text) {
        Button button = new Button(this.activity);
        button.setText(text);
        button.setTextSize(14.0f);
        button.setAllCaps(false);
        button.setMinHeight(this.dimens.getRigLevel(48));
        return button;
    }

    /**
     * Starts hidden (8 is View.GONE); setBadgeVisible shows it and paints its background. Gravity
     * 0x11 centers the text both ways.
     */
    public final TextView createActiveBadge() {
        TextView badge = this.createText(11, this.palette.onAccent, this.activity.getString(R.string.clock_active_badge), true);
        badge.setGravity(Gravity.CENTER);
        int horizontalPadding = this.dimens.getRigLevel(7);
        int verticalPadding = this.dimens.getRigLevel(3);
        badge.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        badge.setVisibility(View.GONE);
        return badge;
    }

    /**
     * Takes one snapshot and uses it for both the initial text and the closing refreshContent
     * call. A dialog is created in both modes because the dismiss, show and set-UTC listeners hold
     * it, but it is only shown when not embedded.
     */
    public final LinearLayout buildPanel(boolean embedded) {
        ClockState2 state = this.dimens.activity.clockHolder.service.buildStatus();
        LinearLayout panel = new LinearLayout(this.activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(this.dimens.getRigLevel(14), this.dimens.getRigLevel(10), this.dimens.getRigLevel(14), this.dimens.getRigLevel(16));
        int panelBg = this.palette.background;
        int borderColor = this.palette.outline;
        panel.setBackgroundColor(panelBg);

        // Cards start with an outline only; refreshContent at the end swaps in the filled,
        // state-colored backgrounds.
        int stateColor = this.colorForState(state.authorityLevel);
        this.statusCard = this.createCard(stateColor);
        this.statusCard.setGravity(Gravity.CENTER_HORIZONTAL);
        this.statusText = this.createText(13, stateColor, state.authorityStatus, true);
        this.statusText.setId(R.id.clock_authority_status);
        this.statusText.setLetterSpacing(0.08f);
        this.statusCard.addView(this.statusText);

        this.utcText = this.createText(30, this.palette.textPrimary, state.utcText, true);
        this.utcText.setId(R.id.clock_authority_utc);
        this.utcText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        this.utcText.setPadding(0, this.dimens.getRigLevel(4), 0, this.dimens.getRigLevel(5));
        this.statusCard.addView(this.utcText);

        this.sourceText = this.createText(18, stateColor, this.activity.getString(R.string.active_time_source, state.sourceName), true);
        this.sourceText.setId(R.id.clock_authority_source);
        this.statusCard.addView(this.sourceText);

        this.freshnessText = this.createText(14, this.palette.textSecondary, state.freshness, false);
        this.freshnessText.setId(R.id.clock_authority_freshness);
        this.freshnessText.setPadding(0, this.dimens.getRigLevel(4), 0, 0);
        this.statusCard.addView(this.freshnessText);

        this.confidenceText = this.createText(14, this.palette.textSecondary, this.activity.getString(R.string.clock_confidence_detail, state.confidence, state.confidenceBasis), false);
        this.confidenceText.setGravity(Gravity.CENTER_HORIZONTAL);
        this.confidenceText.setPadding(0, this.dimens.getRigLevel(4), 0, 0);
        this.statusCard.addView(this.confidenceText);
        panel.addView(this.statusCard);

        TextView explanation = this.createText(14, this.palette.textSecondary, this.activity.getString(R.string.clock_operation_explanation), false);
        explanation.setPadding(this.dimens.getRigLevel(2), this.dimens.getRigLevel(3), this.dimens.getRigLevel(2), this.dimens.getRigLevel(10));
        panel.addView(explanation);

        ResponsiveLinearLayout2 sourceRow = new ResponsiveLinearLayout2(this.activity);
        sourceRow.setBaselineAligned(false);
        // The GNSS button text depends on waitingForGps; refreshContent keeps it in step
        // afterwards.
        this.gnssRow = this.createSourceRow(R.id.clock_gnss_card, R.id.clock_gnss_status, this.activity.getString(R.string.clock_source_gnss), state.waitingForGps ? this.activity.getString(R.string.waiting_for_gps) : this.activity.getString(R.string.retry_gps_lock));
        this.androidTimeRow = this.createSourceRow(R.id.clock_android_time_card, R.id.clock_android_time_status, this.activity.getString(R.string.clock_source_android_time), this.activity.getString(R.string.retry_android_network_time));
        // Width 0 with weight 1 on both cards splits the row evenly, and height -1 (MATCH_PARENT)
        // makes both cards as tall as the row. The 3-unit inner margins leave a 6-unit gap between
        // them.
        LinearLayout.LayoutParams gnssParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        gnssParams.setMargins(0, 0, this.dimens.getRigLevel(3), 0);
        sourceRow.addView((LinearLayout)this.gnssRow.layout, gnssParams);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        timeParams.setMargins(this.dimens.getRigLevel(3), 0, 0, 0);
        sourceRow.addView((LinearLayout)this.androidTimeRow.layout, timeParams);
        panel.addView(sourceRow);

        this.manualCard = this.createCard(borderColor);
        this.manualCard.setId(R.id.clock_manual_time_card);
        LinearLayout manualHeader = this.createRow();
        this.manualTimeLabel = this.createText(15, this.palette.textSecondary, this.activity.getString(R.string.clock_manual_time), true);
        // Weight 1 lets the label take the free width, so the badge sits at the right end.
        manualHeader.addView(this.manualTimeLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        this.activeBadge = this.createActiveBadge();
        manualHeader.addView(this.activeBadge);
        this.manualCard.addView(manualHeader);
        this.manualStatusText = this.createText(14, this.palette.textSecondary, state.manualStatus, false);
        this.manualStatusText.setId(R.id.clock_manual_time_status);
        this.manualStatusText.setPadding(0, this.dimens.getRigLevel(5), 0, this.dimens.getRigLevel(7));
        this.manualCard.addView(this.manualStatusText);
        this.utcEditText = new EditText(this.activity);
        this.utcEditText.setSingleLine(true);
        // Input type 4 is InputType.TYPE_CLASS_DATETIME.
        this.utcEditText.setInputType(InputType.TYPE_CLASS_DATETIME);
        this.utcEditText.setText(state.manualUtcInput);
        this.utcEditText.setHint(R.string.manual_utc_hint);
        this.utcEditText.setHintTextColor(this.palette.textSecondary);
        this.utcEditText.setPadding(this.dimens.getRigLevel(12), this.dimens.getRigLevel(10), this.dimens.getRigLevel(12), this.dimens.getRigLevel(10));
        this.manualCard.addView(this.utcEditText);
        this.setUtcButton = this.createButton(this.activity.getString(R.string.clock_set_utc));
        ((MainPanelController) this.dimens.activity.services.panelController).styleButton(this.setUtcButton, 1);
        this.manualCard.addView(this.setUtcButton);
        panel.addView(this.manualCard);

        this.decodeSyncCard = this.createCard(borderColor);
        this.decodeSyncCard.setId(R.id.clock_decode_sync_card);
        LinearLayout decodeHeader = this.createRow();
        this.decodeSyncLabel = this.createText(15, this.palette.textSecondary, this.activity.getString(R.string.clock_decode_sync_analysis), true);
        decodeHeader.addView(this.decodeSyncLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        this.decodeSyncCard.addView(decodeHeader);
        this.decodeSyncStatusText = this.createText(14, this.palette.textSecondary, state.decodeSyncStatus, false);
        this.decodeSyncStatusText.setId(R.id.clock_decode_sync_status);
        this.decodeSyncStatusText.setPadding(0, this.dimens.getRigLevel(5), 0, this.dimens.getRigLevel(7));
        this.decodeSyncCard.addView(this.decodeSyncStatusText);
        this.runDecodeSyncButton = this.createButton(this.activity.getString(R.string.run_decode_sync));
        ((MainPanelController) this.dimens.activity.services.panelController).styleButton(this.runDecodeSyncButton, 2);
        this.decodeSyncCard.addView(this.runDecodeSyncButton);
        panel.addView(this.decodeSyncCard);

        AppSupport support = new AppSupport(this.activity, this.palette);
        ScrollPanel scrollView = support.wrapInScroll(150, panel);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity)
                .setTitle(R.string.clock_authority_title)
                .setView(scrollView)
                .setPositiveButton(R.string.action_done, null);
        AlertDialog dialogInstance = builder.create();
        // Exactly one of dialog and attachedLayout is assigned here. refreshIfVisible checks
        // whichever is set to decide whether to refresh.
        if (!embedded) {
            this.dialog = dialogInstance;
        } else {
            this.attachedLayout = panel;
            panel.addOnAttachStateChangeListener(new ViewAttachListener(1, this));
        }
        dialogInstance.setOnDismissListener(new DismissListener3(3, this, dialogInstance));
        ((Button) this.gnssRow.actionButton).setOnClickListener(new SettingsClickListener(this, panel, 0));
        ((Button) this.androidTimeRow.actionButton).setOnClickListener(new SettingsClickListener(this, panel, 1));
        this.runDecodeSyncButton.setOnClickListener(new ClickDispatcher2(5, this));
        this.setUtcButton.setOnClickListener(new SetUtcClickListener(this, embedded, dialogInstance));
        dialogInstance.setOnShowListener(new DialogShowListener6(this, dialogInstance, support, 1));
        // Must run after every view field is assigned, since refreshContent touches all of them.
        this.refreshContent(state);
        if (!embedded) {
            dialogInstance.show();
        }
        return panel;
    }

    public final LinearLayout createCard(int accentColor) {
        LinearLayout card = new LinearLayout(this.activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(this.dimens.getRigLevel(12), this.dimens.getRigLevel(10), this.dimens.getRigLevel(12), this.dimens.getRigLevel(10));
        GradientDrawable cardBg = this.createCardBackground(accentColor, false, false);
        card.setBackground(cardBg);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, 0, 0, this.dimens.getRigLevel(5));
        card.setLayoutParams(cardParams);
        return card;
    }

    public final GradientDrawable createCardBackground(int accentColor, boolean filled, boolean highlighted) {
        GradientDrawable background = new GradientDrawable();
        int surfaceColor = this.palette.surface;
        if (filled) {
            // Fill tint strength is 13% of the accent on a dark palette and 8% on a light one. On
            // a light palette, surface red 255 and accent red 0 give 255 × 0.92 + 0 × 0.08 =
            // 234.6, which rounds to 235.
            float alpha = Math.max(0.0f, Math.min(1.0f, this.palette.dark ? 0.13f : 0.08f));
            float inverseAlpha = 1.0f - alpha;
            int blendedR = Math.round((float)Color.red(surfaceColor) * inverseAlpha + (float)Color.red(accentColor) * alpha);
            int blendedG = Math.round((float)Color.green(surfaceColor) * inverseAlpha + (float)Color.green(accentColor) * alpha);
            int blendedB = Math.round((float)Color.blue(surfaceColor) * inverseAlpha + (float)Color.blue(accentColor) * alpha);
            surfaceColor = Color.rgb(blendedR, blendedG, blendedB);
        }
        background.setColor(surfaceColor);
        // Highlighted cards get a stroke twice as wide.
        int strokeWidth = highlighted ? 2 : 1;
        background.setStroke(this.dimens.getRigLevel(strokeWidth), accentColor);
        background.setCornerRadius((float)this.dimens.getRigLevel(8));
        return background;
    }

    public final LinearLayout createRow() {
        LinearLayout row = new LinearLayout(this.activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // 16 is Gravity.CENTER_VERTICAL, which lines up children of different heights.
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Does nothing while the activity is finishing or destroyed. It also does nothing when the
     * dialog is not showing and the embedded layout is not attached, so no snapshot is taken for a
     * hidden panel.
     */
    public final void refreshIfVisible() {
        if (this.activity.isFinishing() || this.activity.isDestroyed()) {
            return;
        }
        boolean dialogVisible = this.dialog != null && this.dialog.isShowing();
        boolean attachedVisible = this.attachedLayout != null && this.attachedLayout.isAttachedToWindow();
        if (dialogVisible || attachedVisible) {
            this.refreshContent(this.dimens.activity.clockHolder.service.buildStatus());
        }
    }

    public final void refreshContent(ClockState2 state) {
        // statusCard is null until buildPanel has run, and buildPanel assigns every view used
        // below before it calls this method.
        if (this.statusCard == null) {
            return;
        }
        int stateColor = this.colorForState(state.authorityLevel);
        this.statusCard.setBackground(this.createCardBackground(stateColor, true, true));
        this.statusText.setText(state.authorityStatus);
        this.statusText.setTextColor(stateColor);
        this.utcText.setText(state.utcText);
        this.sourceText.setText(this.activity.getString(R.string.active_time_source, state.sourceName));
        this.sourceText.setTextColor(stateColor);
        this.freshnessText.setText(state.freshness);
        this.confidenceText.setText(this.activity.getString(R.string.clock_confidence_detail, state.confidence, state.confidenceBasis));
        this.applySourceState(this.gnssRow, state.gnssDetail, state.gnssLevel, state.gnssActive, state.gnssRetryEnabled);
        ((Button)this.gnssRow.actionButton).setText(state.waitingForGps ? this.activity.getString(R.string.waiting_for_gps) : this.activity.getString(R.string.retry_gps_lock));
        this.applySourceState(this.androidTimeRow, state.androidTimeDetail, state.androidTimeLevel, state.androidTimeActive, state.androidTimeRetryEnabled);

        // The card looks active when manual time is either editable or in use, but the badge and
        // the wider stroke appear only when it is in use. Inactive cards are faded to 64% opacity.
        boolean manualActive = state.manualEditable || state.manualActive;
        int manualColor = manualActive ? this.palette.success : this.palette.outline;
        this.manualCard.setBackground(this.createCardBackground(manualColor, manualActive, state.manualActive));
        this.manualCard.setAlpha(manualActive ? 1.0f : 0.64f);
        this.manualTimeLabel.setTextColor(manualActive ? manualColor : this.palette.textSecondary);
        this.setBadgeVisible(this.activeBadge, state.manualActive, manualColor);
        this.manualStatusText.setText(state.manualStatus);
        this.manualStatusText.setTextColor(manualActive ? manualColor : this.palette.textSecondary);
        this.utcEditText.setEnabled(state.manualEditable);
        this.utcEditText.setTextColor(state.manualEditable ? this.palette.textPrimary : this.palette.textSecondary);
        // A non-editable field gets the disabled outline whatever the card color is.
        int editBorder = state.manualEditable ? manualColor : this.palette.disabledOutline;
        GradientDrawable editBg = new GradientDrawable();
        editBg.setColor(this.palette.inputBackground);
        editBg.setStroke(this.dimens.getRigLevel(1), editBorder);
        editBg.setCornerRadius((float)this.dimens.getRigLevel(7));
        this.utcEditText.setBackground(editBg);
        this.setUtcButton.setEnabled(state.manualEditable);

        // The level color is used only once a decode sync has been measured, and the fill only
        // when it is also available. The stroke is never widened here. The run button follows
        // decodeSyncRunnable alone.
        int decodeColor = state.decodeSyncMeasured ? this.colorForState(state.decodeSyncLevel) : this.palette.outline;
        boolean decodeHighlighted = state.decodeSyncAvailable && state.decodeSyncMeasured;
        this.decodeSyncCard.setBackground(this.createCardBackground(state.decodeSyncAvailable ? decodeColor : this.palette.outline, decodeHighlighted, false));
        this.decodeSyncCard.setAlpha(state.decodeSyncAvailable ? 1.0f : 0.64f);
        this.decodeSyncLabel.setTextColor(state.decodeSyncAvailable && state.decodeSyncMeasured ? decodeColor : this.palette.textSecondary);
        this.decodeSyncStatusText.setText(state.decodeSyncStatus);
        this.decodeSyncStatusText.setTextColor(state.decodeSyncAvailable && state.decodeSyncMeasured ? decodeColor : this.palette.textSecondary);
        this.runDecodeSyncButton.setEnabled(state.decodeSyncRunnable);
    }

    /**
     * The status text starts empty and is filled in by applySourceState. The returned holder keeps
     * the card, title, badge, status text and button in the fields that applySourceState casts
     * back.
     */
    public final ClockSourceRow createSourceRow(int cardId, int statusId, String title, String actionText) {
        LinearLayout card = this.createCard(this.palette.outline);
        card.setId(cardId);
        LinearLayout row = this.createRow();
        TextView titleView = this.createText(15, this.palette.textPrimary, title, true);
        row.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView badgeView = this.createActiveBadge();
        row.addView(badgeView);
        card.addView(row);
        TextView statusView = this.createText(14, this.palette.textSecondary, "", false);
        statusView.setId(statusId);
        statusView.setPadding(0, this.dimens.getRigLevel(5), 0, this.dimens.getRigLevel(7));
        card.addView(statusView);
        Button actionButton = this.createButton(actionText);
        ((MainPanelController) this.dimens.activity.services.panelController).styleButton(actionButton, 2);
        card.addView(actionButton);
        return new ClockSourceRow(card, titleView, badgeView, statusView, actionButton);
    }

    /**
     * A null text is shown as empty. Line spacing is 1.06 times the normal height.
     */
    public final TextView createText(int sizeSp, int color, String text, boolean bold) {
        TextView view = new TextView(this.activity);
        view.setText(text == null ? "" : text);
        view.setTextSize((float)sizeSp);
        view.setTextColor(color);
        view.setLineSpacing(0.0f, 1.06f);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    /**
     * 1 maps to warning and 2 to success; every other value, including 0, maps to danger.
     */
    public final int colorForState(int state) {
        if (state == 1) {
            return this.palette.warning;
        }
        if (state == 2) {
            return this.palette.success;
        }
        return this.palette.danger;
    }

    /**
     * The background is rebuilt on each visible call so the badge color follows the current state.
     * Hiding leaves the old background in place.
     */
    public final void setBadgeVisible(TextView badge, boolean visible, int color) {
        badge.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            return;
        }
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(color);
        badgeBg.setCornerRadius((float)this.dimens.getRigLevel(10));
        badge.setBackground(badgeBg);
    }

    /**
     * The title, the status text and the card stroke share the level color. The content
     * description reads "<title>. Active source. <detail>" for the active row and "<title>.
     * <detail>" otherwise.
     */
    public final void applySourceState(ClockSourceRow row, String detail, int state, boolean active, boolean actionEnabled) {
        int color = this.colorForState(state);
        ((LinearLayout)row.layout).setBackground(this.createCardBackground(color, true, active));
        TextView titleView = (TextView)row.titleView;
        titleView.setTextColor(color);
        TextView detailView = (TextView)row.detailView;
        detailView.setText(detail);
        detailView.setTextColor(color);
        ((Button)row.actionButton).setEnabled(actionEnabled);
        this.setBadgeVisible((TextView)row.badgeView, active, color);
        String description = titleView.getText() + ". " + (active ? "Active source. " : "") + detail;
        ((LinearLayout)row.layout).setContentDescription(description);
    }
}
