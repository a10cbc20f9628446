/*
 * Builds one logbook row: a delete label in the theme's danger fill lies under a rounded card. The
 * card shows the call, a detail line, an edit hint, time, frequency and upload status. Taps on the
 * card go to a ViewClickHandler and touches to a SwipeTouchListener, both built with this row. The
 * row's qso, selected, onDeleteClick and onSwipe fields are public and mutable. updateDescription
 * fills the status line and the card's spoken description from the current qso and the three
 * upload services.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.function.Consumer;

// Logbook row whose card can slide aside to reveal a delete label behind it.
public final class SwipeQsoRow extends FrameLayout {
    public final LogbookView host;
    public final TextView deleteLabel;
    public final LinearLayout contentLayout;
    public final TextView callView;
    public final TextView detailView;
    public final TextView timeView;
    public final TextView frequencyView;
    public final TextView statusView;
    /**
     * 72 dp converted to pixels; revealLimit is 112 dp, the larger of the two.
     */
    public final float revealWidth;
    public final float revealLimit;
    /**
     * The system touch slop for this display, the distance a finger may move before the gesture
     * counts as a drag.
     */
    public final int touchSlop;
    public final float[] touchDown = new float[2];

    public QsoRecord2 qso;
    public boolean selected;
    public Runnable onDeleteClick;
    public Consumer onSwipe;

    public SwipeQsoRow(LogbookView host) {
        super((Activity) host.host);
        this.host = host;
        Activity activity = (Activity) host.host;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // Both widths scale with screen density through Dimensions.dp.
        revealWidth = Dimensions.dp(activity, 72);
        revealLimit = Dimensions.dp(activity, 112);

        deleteLabel = host.createTextView(activity.getString(R.string.logbook_delete_reveal));
        deleteLabel.setTextColor(Color.WHITE);
        deleteLabel.setTextSize(14);
        deleteLabel.setTypeface(Typeface.DEFAULT_BOLD);
        deleteLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        deleteLabel.setPadding(Dimensions.dp(activity, 12), 0, Dimensions.dp(activity, 18), 0);
        deleteLabel.setBackgroundColor(host.theme.dangerFill);
        // Starts invisible. It is added first, so the card added later is drawn on top of it.
        deleteLabel.setVisibility(INVISIBLE);
        addView(deleteLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        contentLayout = host.newColumn();
        contentLayout.setPadding(Dimensions.dp(activity, 12), Dimensions.dp(activity, 9),
            Dimensions.dp(activity, 10), Dimensions.dp(activity, 9));
        // Keeps the card at least 74 dp tall even when its text lines are empty.
        contentLayout.setMinimumHeight(Dimensions.dp(activity, 74));
        GradientDrawable background = new GradientDrawable();
        background.setColor(host.theme.cardBackground);
        background.setCornerRadius(Dimensions.dp(activity, 10));
        background.setStroke(Dimensions.dp(activity, 1), host.theme.border);
        contentLayout.setBackground(background);

        LinearLayout headerRow = new LinearLayout(activity);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        callView = host.createTextView("");
        callView.setTextSize(19);
        callView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        // Zero width with weight 1 lets the call take whatever space the detail and edit hint
        // leave, and those two keep their natural width at the row's end.
        headerRow.addView(callView, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        detailView = host.createTextView("");
        detailView.setTextColor(host.theme.secondaryText);
        detailView.setTextSize(12);
        detailView.setPadding(Dimensions.dp(activity, 6), 0, Dimensions.dp(activity, 10), 0);
        headerRow.addView(detailView);
        TextView editLabel = host.createTextView(activity.getString(R.string.logbook_edit_affordance));
        editLabel.setTextColor(host.theme.accentLight);
        editLabel.setTypeface(Typeface.DEFAULT_BOLD);
        editLabel.setTextSize(12);
        headerRow.addView(editLabel);
        contentLayout.addView(headerRow);

        timeView = host.createTextView("");
        timeView.setTextSize(14);
        timeView.setTypeface(Typeface.MONOSPACE);
        timeView.setPadding(0, Dimensions.dp(activity, 3), 0, Dimensions.dp(activity, 2));
        contentLayout.addView(timeView);
        frequencyView = host.createTextView("");
        frequencyView.setTextColor(host.theme.secondaryText);
        frequencyView.setTextSize(12);
        contentLayout.addView(frequencyView);
        statusView = host.createTextView("");
        statusView.setTextColor(host.theme.secondaryText);
        statusView.setTextSize(14);
        statusView.setPadding(0, Dimensions.dp(activity, 4), 0, 0);
        contentLayout.addView(statusView);
        addView(contentLayout, new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Clicks and touches are taken on the card rather than on the frame.
        contentLayout.setClickable(true);
        contentLayout.setFocusable(true);
        contentLayout.setOnClickListener(new ViewClickHandler(12, this));
        contentLayout.setOnTouchListener(new SwipeTouchListener(this));
    }

    /**
     * Reads each upload status afresh on every call, so calling it again after a sync shows the
     * new state.
     */
    public final void updateDescription() {
        LogbookView host = this.host;
        Activity activity = (Activity) host.host;
        QsoRecord2 qso = this.qso;
        // Without a qso, the status line and the description keep what they already had.
        if (qso == null) {
            return;
        }
        String recordId = qso.recordId;
        MainActivityBridge app = ((ActivityBinding) host.presenter).bridge;
        QsoSyncManager qrz = app.activity.qrzLogbook;
        // Each of the three services reads 'Local only' when absent and then goes through
        // orLocalOnly, and the three parts are joined with spaced middle dots.
        String description = activity.getString(R.string.qrz_status, LogbookView.orLocalOnly(
            qrz == null ? "Local only" : qrz.qrzStatusText(recordId)))
            + "  ·  "
            + activity.getString(R.string.clublog_qso_status, LogbookView.orLocalOnly(
                app.getClublogService() == null
                    ? "Local only" : ((ClubLogUploader) app.getClublogService().service).qsoStatus(recordId)))
            + "  ·  "
            + activity.getString(R.string.lotw_qso_status, LogbookView.orLocalOnly(
                app.getLotwService() != null
                    ? ((LotwUploadManager) app.getLotwService().uploads).qsoStatus(recordId) : "Local only"));
        statusView.setText(description);
        // The spoken description gives the call, UTC start time, band and mode, followed by the
        // same status text, so screen readers hear it when the card is focused.
        contentLayout.setContentDescription(activity.getString(R.string.logbook_qso_description,
            this.qso.callsign, LogbookView.formatUtc(this.qso.startMillis),
            this.qso.resolvedBandName(), this.qso == null ? "Normal" : this.qso.mode())
            + ". " + description);
    }
}
