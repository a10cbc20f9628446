/*
 * Turns one OperatingSnapshot into the ordered set of cards in the operating screen's status
 * header, rebuilding that set on every render call. render clears the card collector and queues,
 * in turn, an optional CQ/stop pair, the guidance panel, the QSO section from renderQso, the
 * activity strip, a pending-log card, the QSO action panel, the workspace, the recovery panel and
 * banners, then hands everything to the header at once. Several child views live on between
 * renders, created lazily or rebuilt only when a key value changes. The shared operator buttons
 * are re-labelled and moved into fresh rows on each pass, and a locked status disables them after
 * every other step has set their state.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class OperatingCardRenderer {
    /**
     * Context for every view this class builds directly and for its resource and configuration
     * lookups.
     */
    public final Activity activity;

    public final ThemeColors theme;

    /**
     * Used only to reach the header layout (the statusCards of the controller view's binding) that
     * render fills; callbacks come from the other host.
     */
    public final OperatorHost screenHost;

    /**
     * Source of the callbacks handed to child panels: each HostCallback pairs it with a code (0 to
     * 3 in the constructor, 4 and 5 for the pending-log card) so each action reaches the host
     * separately, and its bridge feeds the QSO action panel and the CQ options button.
     */
    public final OperatorHost host;

    /**
     * Shared buttons (cq, stopQso, answer, resume, log) that persist across renders; each render
     * re-labels, re-enables and re-parents them into new rows instead of creating new buttons.
     */
    public final OperatorButtons buttons;
    public final LogbookView workspace;
    public final QsoActionPanel qsoActions;
    public final GuidancePanel guidance;
    public final HunterHost operatorPanel;
    /**
     * Fixed at construction from smallestScreenWidthDp >= 600, so it does not follow later
     * configuration changes; statusCard reads the configuration again instead of using this field.
     */
    public final boolean wideScreen;
    /**
     * Views queued for the header during one render: cleared at the start of render, filled by
     * addCard, and applied to the header at its end.
     */
    public final ViewCollector cards = new ViewCollector(5);
    /**
     * Cached QSO card and the record id it was built for; -1 when built with no stage entries,
     * which makes the next in-QSO render build a new card.
     */
    public QsoCardView qsoCard;
    public long qsoCardRecordId = -1L;
    /**
     * Created on the first idle render without a selected decode and reused afterwards, rebound
     * each time with the current CQ progress.
     */
    public PostTxPanel progressPanel;
    /**
     * Reused while the chosen pending entry keeps the same record id and state; otherwise replaced
     * by a new card with fresh review and discard callbacks.
     */
    public PendingLogCard pendingLogCard;
    /**
     * Compact flag of the latest render that got past the header check.
     */
    public boolean compact;

    public OperatingCardRenderer(Activity activity, ThemeColors theme, OperatorHost screenHost, OperatorHost host, OperatorButtons buttons) {
        this.activity = activity;
        this.theme = theme;
        this.screenHost = screenHost;
        this.host = host;
        this.buttons = buttons;
        // Child panels are built once here and only rebound in render; each HostCallback or
        // HostTask carries the host plus its own numeric code.
        this.guidance = new GuidancePanel(activity, theme, new HostCallback(host, 0), new HostCallback(host, 1));
        this.operatorPanel = new HunterHost(activity, host);
        this.workspace = new LogbookView(activity, theme, new HostCallback(host, 2), new HostTask(host, 0), new HostCallback(host, 3));
        this.qsoActions = new QsoActionPanel(activity, theme, host.bridge);
        this.wideScreen = (activity.getResources().getConfiguration()).smallestScreenWidthDp >= 600;
    }

    /**
     * Countdown text for the in-QSO card. The snapshot's scheduled time is used only when the
     * transmit partner equals the current partner, compared case-insensitively (partner "K1ABC"
     * and txPartner "k1abc" match); otherwise the next transmit time is derived from the mode
     * timing and the operator's slot. With no usable schedule and no timing or slot, a fixed
     * waiting message is returned. partnerCall must be non-null.
     */
    public static String transmitTiming(OperatingSnapshot snapshot) {
        long now = snapshot.nowMillis;
        FtMode timing = snapshot.timing;
        OperatorId slot = snapshot.slot;
        Long scheduled;
        if (snapshot.partnerCall.equalsIgnoreCase(snapshot.txPartner)) {
            scheduled = snapshot.scheduledTxAt;
        } else {
            scheduled = null;
        }
        if (scheduled != null)
            return ExchangeUtils.formatTiming(now, scheduled);
        if (timing != null && slot != null)
            return ExchangeUtils.formatTiming(now, BelletoUtils.transmitGeneration(timing, slot, now));
        return "Waiting for transmit timing";
    }

    /**
     * Progress data for the idle CQ panel. The call limit is clamped to at least 1 and calls made
     * to at least 0, so maxCalls 0 with 2 calls while CQ is active gives "Call 2/1". While CQ is
     * active or stopping the label counts calls; otherwise concatWithInt builds it from "Max " and
     * the limit. The last flag tells the panel whether the CQ context applies.
     */
    public static ProgressInfo cqProgress(OperatingSnapshot snapshot) {
        int i = Math.max(1, snapshot.maxCalls);
        boolean stopping = snapshot.cqStopping;
        String str;
        if (snapshot.cqActive || stopping) {
            str = "Call " + Math.max(0, snapshot.callsMade) + '/' + i;
        } else {
            str = RadioUtil.concatWithInt(i, "Max ");
        }
        boolean cqContext = snapshot.cqActive || stopping;
        return new ProgressInfo(snapshot.callProgress, str, cqContext);
    }

    /**
     * Names the message expected next by the QSO state's ordinal: 1 and 2 a signal report, 3 and 4
     * an R-report, 5 and 6 a final, 7 and 8 a last transmission, 9 completion. Any other ordinal
     * uses the trimmed hint, or a generic text when the hint is blank: hint "  " with partner
     * "K1ABC" gives "next reply from K1ABC". nextReplyHint must be non-null.
     */
    public static String nextReplyText(OperatingSnapshot snapshot) {
        String callsign = snapshot.partnerCall;
        switch (snapshot.qsoState.ordinal()) {
            case 1, 2:
                return "signal report from ".concat(callsign);
            case 3, 4:
                return "R-report from ".concat(callsign);
            case 5, 6:
                return "RR73, RRR, or 73 from ".concat(callsign);
            case 7, 8:
                return "QSO completes after this transmission";
            case 9:
                return "QSO complete";
            default:
                String m = snapshot.nextReplyHint.trim();
                return m.isEmpty() ? "next reply from ".concat(callsign) : m;
        }
    }

    /** The card shows the fallback in place of a missing or blank value. */
    private static String orDefault(String value, String fallback) {
        // Only the blank test trims; a non-blank value comes back unchanged, surrounding spaces
        // included.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /**
     * Values within 0.0001 of a whole number print without decimals and others with one: -12.00003
     * gives "-12", 5.46 gives "5.5". Locale.US keeps the decimal separator a period whatever the
     * device locale.
     */
    public static String formatNumber(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.0001D)
            return String.format(Locale.US, "%.0f", Double.valueOf(value));
        return String.format(Locale.US, "%.1f", Double.valueOf(value));
    }

    /**
     * True only for an active QSO that also has automatic replies, an active CQ or a CQ that is
     * stopping. render then pairs the stop-QSO and CQ buttons at the top, and renderQso uses the
     * same test to avoid adding a second stop row.
     */
    public static boolean hasCqControls(OperatingSnapshot snapshot) {
        return (snapshot.inQso() && (snapshot.autoReplies || snapshot.cqActive || snapshot.cqStopping));
    }

    /**
     * Appends a seconds countdown to the next transmit time; the text comes back as it is when
     * empty or blank, or when timing or slot is missing.
     */
    public static String withCountdown(OperatingSnapshot snapshot, String text, FtMode timing, OperatorId slot) {
        long now = snapshot.nowMillis;
        if (text.isEmpty() || timing == null || slot == null)
            return text;
        long txTime = BelletoUtils.transmitGeneration(timing, slot, now);
        if (text.trim().isEmpty())
            return text;
        // Rounds up to whole seconds and clamps at zero: 4200 ms ahead gives (4200 + 999) / 1000 =
        // 5, so " · in 5s"; 500 ms past gives 0 and 2000 ms past gives -1, clamped to 0, and both
        // read " · now".
        long seconds = Math.max(0L, (txTime - now + 999L) / 1000L);
        return text + ((seconds <= 0L) ? " \u00B7 now" : (" \u00B7 in " + seconds + 's'));
    }

    /**
     * Label for the idle CQ button. With any readiness blocker it reads "CQ blocked · " plus a
     * reason: the radio detail's first " · " segment when the radio is not ready and that detail
     * is non-empty (detail "No CAT · check cable" gives "No CAT"), otherwise the first blocker.
     * With no blockers it is "Start CQ" with a countdown to the CQ slot.
     */
    public static String cqButtonText(OperatingSnapshot snapshot) {
        Readiness readiness = snapshot.readiness;
        String str = (String) (snapshot.status.radioDetail);
        if (!((List) readiness.blockers)
                .isEmpty()) {
            if (!snapshot.radioReady && !str.isEmpty())
                return "CQ blocked \u00B7 " + str
                        .split(" \u00B7 ", 2)[0];
            return "CQ blocked \u00B7 " + (String) (((List) readiness
                    .blockers).get(0));
        }
        return withCountdown(snapshot, "Start CQ", snapshot.timing, snapshot.cqSlot);
    }

    /**
     * Queues one view for this render's header.
     */
    public final void addCard(View view) {
        (this.cards).add(view);
    }

    /**
     * Adds one two-line metric, label above value, to a row. Width 0 with a weight makes the row
     * share its width by weight; renderQso passes 0.8, 0.9, 0.9 and 1.4, so the Last RX column
     * gets 1.4 / 4.0 = 35% of the row.
     */
    public final void addMetric(LinearLayout row, String label, String value, float weight, int color) {
        TextView textView = text(label + "\n" + value);
        textView.setTextSize(this.wideScreen ? 15.0F : 12.0F);
        textView.setTypeface(Typeface.MONOSPACE);
        textView.setTextColor(color);
        textView.setMaxLines(2);
        textView.setGravity(Gravity.START);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        row.addView(textView, layoutParams);
    }

    /**
     * Builds a card with a tinted icon on the left and a title plus optional detail in a weighted
     * column on the right; the border stroke and the icon tint share the accent color. The card
     * and its parts get fixed view ids, and each path through renderQso adds at most one such card
     * per render.
     */
    public final StatusCard statusCard(int iconRes, String title, String detailText, int accentColor, boolean compactMode) {
        Context context = this.activity;
        StatusCard card = new StatusCard(context);
        boolean twoPane = (context.getResources().getConfiguration()).smallestScreenWidthDp >= 600;
        card.setId(R.id.operating_status_card);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.TOP);
        int padding = compactMode ? 7 : 10;
        card.setPadding(card
                .dp(9), card
                .dp(padding), card.dp(10), card
                .dp(padding));
        ThemeColors colors = this.theme;
        int fill = colors.cardFill;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(fill);
        bg.setStroke(card.dp(1), accentColor);
        bg.setCornerRadius(card.dp(7));
        card.setBackground(bg);

        ImageView iv = new ImageView(context);
        iv.setId(R.id.operating_status_icon);
        iv.setImageResource(iconRes);
        iv.setImageTintList(ColorStateList.valueOf(accentColor));
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setContentDescription(title);
        int iconSize = card.dp(compactMode ? 38 : 46);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
        lp.setMargins(0, 0, card.dp(9), 0);
        card.addView(iv, lp);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.START);

        // Compact titles are 16 on two-pane screens and 14 otherwise, regular ones 17 and 16; the
        // detail below is 2 points smaller in every case.
        int titleSize = compactMode ? (twoPane ? 16 : 14) : (twoPane ? 17 : 16);
        TextView titleView = StatusCard.label(context, title, titleSize, colors.text, true);
        titleView.setId(R.id.operating_status_title);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        column.addView(titleView, lp2);

        // A blank detail adds no detail view and leaves the content description as the title
        // alone; otherwise screen readers hear "title. detail".
        if (!detailText.trim().isEmpty()) {
            int detailSize = compactMode ? (twoPane ? 14 : 12) : (twoPane ? 15 : 14);
            TextView detail = StatusCard.label(context, detailText, detailSize, colors.secondaryText, false);
            detail.setId(R.id.operating_status_detail);
            detail.setPadding(0, card.dp(3), 0, 0);
            detail.setLineSpacing(0.0F, 1.08F);
            column.addView(detail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        card.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        String suffix = detailText.trim().isEmpty() ? "" : (". " + detailText);
        card.setContentDescription(title + suffix);
        return card;
    }

    /**
     * Turns the shared CQ button into the stop control: while the stop is in progress it reads
     * "Stopping…" and is disabled, and its content description copies the visible text.
     */
    public final void updateStopCqButton(OperatingSnapshot snapshot) {
        Button stopButton = (Button) (buttons.cq);
        boolean stopping = snapshot.cqStopping;
        stopButton.setText(stopping ? "Stopping\u2026" : "Stop CQ");
        stopButton.setContentDescription(stopButton.getText());
        stopButton.setEnabled(!stopping);
    }

    /**
     * Returns the CQ control row in one of three layouts. A stop row when CQ is active or
     * stopping, or when automatic replies are on with full assist or during a QSO. A single
     * enabled Start CQ row when replies are on otherwise, styled 2 instead of 1 if blockers exist;
     * for example replies on, assist ASSISTED and no QSO. Otherwise a new options button paired
     * with the CQ button labelled by cqButtonText.
     */
    public final LinearLayout cqControls(boolean compactMode, OperatingSnapshot snapshot) {
        OperatorButtons buttons = this.buttons;
        Button primaryButton = (Button) (buttons.cq);
        OperatingMode assistLevel = (OperatingMode) (snapshot.status.assist);
        boolean hasAutoReplies = snapshot.autoReplies;
        boolean isCqMode = snapshot.cqActive;
        boolean needsCqReview =
                (isCqMode || (hasAutoReplies && (((assistLevel != null && assistLevel == OperatingMode.FULL) || snapshot
                        .inQso()))));
        List cqBlockReasons = (List) snapshot.readiness.blockers;
        if (needsCqReview || snapshot.cqStopping) {
            updateStopCqButton(snapshot);
            return singleRow(primaryButton, compactMode, 3);
        } else if (hasAutoReplies) {
            Button autoButton = (Button) (buttons.cq);
            autoButton.setText(R.string.start_cq);
            autoButton.setContentDescription(autoButton.getText());
            autoButton.setEnabled(true);
            return singleRow(primaryButton, compactMode, !cqBlockReasons.isEmpty() ? 2 : 1);
        } else {
            primaryButton.setEnabled(cqBlockReasons.isEmpty());
            Button optionsButton = new Button(this.activity);
            optionsButton.setId(R.id.cq_options);
            optionsButton.setText(R.string.cq_reply_options);
            // The options button is created anew on each call, so its id, listener and enabled
            // state are set every time; it is enabled only with no active CQ, no transmission and
            // no QSO.
            optionsButton.setOnClickListener(new ClickDispatcher2(21, host.bridge.host.bridge));
            optionsButton.setEnabled((!isCqMode && !snapshot.transmitting && !snapshot.inQso()));
            styleButton(optionsButton, compactMode, 2);

            String cqText = cqButtonText(snapshot);
            primaryButton.setText(cqText);
            // With blockers, the spoken description names the first one and points to radio setup;
            // without, it repeats the button text.
            CharSequence contentDesc = cqBlockReasons.isEmpty() ? primaryButton.getText() : ("CQ blocked: " + (String) cqBlockReasons
                    .get(0) + ". Open radio setup or resolve the action required below.");
            primaryButton.setContentDescription(contentDesc);
            styleButton(primaryButton, compactMode, !cqBlockReasons.isEmpty() ? 2 : 1);
            return pairRow(optionsButton, primaryButton, compactMode);
        }
    }

    /**
     * Plain TextView in the theme's text color; a null value shows as empty.
     */
    public final TextView text(String value) {
        TextView textView = new TextView(this.activity);
        textView.setText((value != null) ? value : "");
        textView.setTextColor(this.theme.text);
        return textView;
    }

    /**
     * Rebuilds the whole header for one snapshot; guard, reply and followUp must be non-null,
     * drain may be null. Steps run in the order their cards are queued, and the lock pass comes
     * last.
     */
    public final void render(boolean compactMode, OperatingSnapshot snapshot,
          String guard, Notice drain, Notice reply, ItemList followUp) {
        List pendingLogs = snapshot.pendingLogs;
        boolean isCqMode = snapshot.cqActive;
        boolean hasAutoReplies = snapshot.autoReplies;
        String huntTarget = snapshot.huntTarget;
        GuidancePanel guidancePanel = this.guidance;
        LinearLayout container = (LinearLayout) (guidancePanel.container);
        Button secondaryButton = (Button) (this.buttons.stopQso);
        Button primaryButton = (Button) (this.buttons.cq);

        // Without a header nothing is changed, so the previous render's cards and cached views
        // stay as they were.
        LinearLayout header = ((MainView) this.screenHost
                .controller.view).binding.operating.statusCards;
        if (header == null)
            return;
        this.compact = compactMode;
        (this.cards).views.clear();

        Context context = this.activity;
        int headerPad = compactMode ? 6 : 8;
        header.setPadding(DisplayUtils.dp(context, headerPad), DisplayUtils
                .dp(context, compactMode ? 4 : 6), DisplayUtils.dp(context, compactMode ? 6 : 8), DisplayUtils
                .dp(context, compactMode ? 4 : 6));

        boolean huntRunning = snapshot.huntRunning;
        Readiness readiness = snapshot.readiness;
        List cqBlockReasons = (List) readiness.blockers;
        OperatingStatus status = snapshot.status;
        // Here stopQso and cq (secondaryButton and primaryButton) share one row at the top, both
        // in style 3; renderQso checks the same condition and skips its own stop row.
        if (hasCqControls(snapshot)) {
            Button stopButton = (Button) (this.buttons.stopQso);
            stopButton.setText(R.string.stop_qso);
            stopButton.setTag("operate-stop-qso");
            stopButton.setEnabled(true);
            updateStopCqButton(snapshot);
            styleButton(secondaryButton, compactMode, 3);
            styleButton(primaryButton, compactMode, 3);
            addCard(pairRow(secondaryButton, primaryButton, compactMode));
        }

        String statusDetail = (String) (status.radioDetail);
        StatusLine statusLine = null;
        // Only issues of severity 3 count, and the first in list order wins: category 1 becomes a
        // radio-setup line carrying the radio detail, any other category an action line with the
        // issue's message. With no match the line is empty with kind NONE, which later hides the
        // setup action.
        for (Object item : (List) readiness.issues) {
            ReadinessIssue ri = (ReadinessIssue) item;
            if ((ri.severity) != 3)
                continue;
            if ((ri.category) == 1) {
                statusLine = new StatusLine("Radio setup required", statusDetail, IssueKind.RADIO);
            } else {
                statusLine = new StatusLine("Action required", ri.message, IssueKind.READINESS);
            }
            break;
        }
        if (statusLine == null)
            statusLine = new StatusLine("", "", IssueKind.NONE);
        IssueKind statusKind = (IssueKind) statusLine.kind;
        CallStatus lastCallResult = snapshot.cqResult;
        long cqEndedAt = snapshot.cqEndedAt;
        long huntEndedAt = snapshot.huntEndedAt;
        OperatingMode quickAssist = (OperatingMode) status.assist;

        // Stop action offered while the operation is held or blocked.
        StopMode idleStop;
        // Hunt wins over automatic replies, so a held hunt offers Stop Hunt even when replies are
        // on too.
        if (huntRunning) {
            idleStop = StopMode.STOP_HUNT;
        } else if (hasAutoReplies) {
            idleStop = StopMode.STOP_REPLIES;
        } else {
            idleStop = StopMode.NONE;
        }

        // The first matching condition picks the guidance card: TX protection, paused, radio not
        // ready, CQ stopping, hunt, CQ, automatic replies, QSO, then idle. The last argument is
        // the tone (3, 2 or 1) that colors the title later. Example: radio not ready while a hunt
        // runs gives "Waiting for radio setup" with the Stop Hunt action.
        GuidanceCard guidanceCard;
        if (snapshot.txProtection) {
            guidanceCard =
                    new GuidanceCard("TX protection active", "Acknowledge protection before retrying.", idleStop, 3);
        } else if (snapshot.txPaused) {
            String pausedDetail = snapshot.inQso() ? "Use Resume TX when you are ready." : "TX is held. Choose a station or Start CQ when you are ready.";
            guidanceCard = new GuidanceCard("Transmit paused", pausedDetail, idleStop, 2);
        } else if (!snapshot.radioReady) {
            guidanceCard = new GuidanceCard("Waiting for radio setup", "Transmission is blocked.", idleStop, 2);
        } else if (snapshot.cqStopping) {
            guidanceCard = new GuidanceCard("Stopping CQ", "Waiting for the radio to return to receive.", idleStop, 2);
        } else if (huntRunning) {
            String huntDetail;
            if (huntTarget.isEmpty()) {
                huntDetail = "Waiting for a station to call.";
            } else {
                // Full assist keeps the hunt going after this target; any other level stops after
                // it.
                huntDetail = ("Working " + huntTarget + (quickAssist == OperatingMode.FULL ? "; next station follows." : "; stops after this station."));
            }
            guidanceCard = new GuidanceCard("Auto Hunt running", huntDetail, StopMode.STOP_HUNT, 1);
        } else if (isCqMode) {
            // Only assist NONE answers a single caller.
            String cqDetail = (quickAssist == OperatingMode.NONE ? "Will answer one caller using your station rules." : "Will answer callers using your station rules.");
            guidanceCard = new GuidanceCard("Calling CQ", cqDetail, StopMode.NONE, 1);
        } else if (hasAutoReplies) {
            // Outside a QSO the card just waits; during one the detail follows assist: NONE ends
            // replies, FULL repeats CQ, any other level answers waiting callers.
            String replyDetail = snapshot.inQso()
                    ? quickAssist == OperatingMode.NONE ? "After this contact: automatic replies end."
                    : quickAssist == OperatingMode.FULL ? "After this contact: work callers, then repeat CQ."
                    : "After this contact: answer waiting callers." : "Waiting for a caller.";
            guidanceCard = new GuidanceCard("Automatic replies on", replyDetail, StopMode.STOP_REPLIES, 1);
        } else if (snapshot.inQso()) {
            guidanceCard = new GuidanceCard("Working this contact", "Next station: your choice.", StopMode.NONE, 1);
        } else {
            GuidanceCard huntGuidance = null;
            int stopReason;
            // A hunt-stop card needs the hunt to have ended no earlier than CQ and a stop reason
            // other than 0 or 1. The detail comes from Helpers.ordinal(stopReason), where an index
            // outside 0 to 8 throws, while the title tests the raw reason: 9 reads finished, 3
            // could not start, any other stopped.
            if (huntEndedAt >= cqEndedAt && (stopReason = snapshot.huntStopReason) != 0 && stopReason != 1) {
                String huntDetail;
                switch (Helpers.ordinal(stopReason)) {
                    case 0:
                        huntDetail = "";
                        break;
                    case 1:
                        huntDetail = "Start Auto Hunt again when ready.";
                        break;
                    case 2:
                        huntDetail = "Auto Hunt could not start. Clear the current operation and review radio setup before retrying.";
                        break;
                    case 3:
                        huntDetail = "Mode, band or offset changed. Review the new context before starting Auto Hunt again.";
                        break;
                    case 4:
                        huntDetail = "Station or radio state was unavailable. Review setup before restarting Auto Hunt.";
                        break;
                    case 5:
                        huntDetail = "Candidate selection was unavailable. Review decodes before restarting Auto Hunt.";
                        break;
                    case 6:
                        huntDetail = "Cancellation could not be confirmed. Check transmit state before restarting Auto Hunt.";
                        break;
                    case 7:
                        huntDetail = "Session attempt limit reached. Start a new Auto Hunt session when ready.";
                        break;
                    case 8:
                        huntDetail = "One station completed. Select Continuous and start Auto Hunt to continue through the list.";
                        break;
                    default:
                        throw new IncompatibleClassChangeError();
                }
                String huntTitle = stopReason == 9 ? "Auto Hunt finished"
                        : stopReason == 3 ? "Auto Hunt could not start" : "Auto Hunt stopped";
                huntGuidance = new GuidanceCard(huntTitle, huntDetail, StopMode.NONE, 2);
            }

            // Equal end times satisfy both comparisons, so the hunt card, checked first, wins; a
            // CQ result of MAX_CALLS or FAILED shows only when no hunt card was made.
            if (huntGuidance != null) {
                guidanceCard = huntGuidance;
            } else if (cqEndedAt >= huntEndedAt && lastCallResult == CallStatus.MAX_CALLS) {
                guidanceCard = new GuidanceCard("CQ calling finished", "Call limit reached. Start CQ again when ready.", StopMode.NONE, 2);
            } else if (cqEndedAt >= huntEndedAt && lastCallResult == CallStatus.FAILED) {
                guidanceCard = new GuidanceCard("CQ calling stopped", "Transmit failed. Review radio status before restarting CQ.", StopMode.NONE, 2);
            } else {
                // Idle hint by assist level: FULL, ASSISTED, or any other level including null.
                String cqLabel;
                if (quickAssist == OperatingMode.FULL) {
                    cqLabel = "Tap Start CQ to work a waiting caller first, or start automatic CQ if none is waiting.";
                } else if (quickAssist == OperatingMode.ASSISTED) {
                    cqLabel = "Tap Start CQ to work a waiting caller first, or call CQ if none is waiting. Later replies follow your station rules.";
                } else {
                    cqLabel = "Tap Start CQ to call, or choose a station yourself.";
                }
                guidanceCard = new GuidanceCard("Listening only", cqLabel, StopMode.NONE, 1);
            }
        }

        StopMode guidanceStop = (StopMode) (guidanceCard.stop);
        TextView guidanceModeLabel = (TextView) (guidancePanel.title);
        Context guidanceContext = (Activity) (guidancePanel.activity);
        TextView guidanceStatusLabel = (TextView) (guidancePanel.detail);
        ThemeColors guidanceTheme = (ThemeColors) (guidancePanel.theme);
        Button actionButton = (Button) (guidancePanel.action);
        StopMode lastGuidanceStop;

        // The action button is rebuilt only when its stop action or setup target changes.
        if (actionButton == null || (lastGuidanceStop = (StopMode) guidancePanel.stopMode) != guidanceStop
                || (lastGuidanceStop == StopMode.NONE && (IssueKind) guidancePanel.issueKind != statusKind)) {
            // The new listener captures the stop mode and issue kind, which is why a change of
            // either needs a new button; the old button leaves the container first, so it holds a
            // single action button.
            if (actionButton != null)
                container.removeView(actionButton);
            guidancePanel.action = new Button(guidanceContext);
            ((Button) (guidancePanel.action)).setTag("operating-guidance-action");
            ((Button) (guidancePanel.action)).setOnClickListener(new GuidanceAction(guidancePanel, guidanceStop, statusKind, 12));
            container.addView((Button) guidancePanel.action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // A setup issue replaces the guidance title and detail, except under TX protection (tone
        // 3), whose own text stays. The title is in the error color for any issue or tone 3, the
        // warning color for tone 2 and plain text for tone 1; a radio issue during CQ shows "Radio
        // setup required" and the radio detail in the error color.
        int guidanceStyle = guidanceCard.tone;
        guidancePanel.stopMode = guidanceStop;
        guidancePanel.issueKind = statusKind;
        boolean showStatusDetail = statusKind != IssueKind.NONE;
        boolean showStatusLabel = guidanceStyle == 3;

        guidanceModeLabel.setText((String) (showStatusDetail && !showStatusLabel ? statusLine.title : guidanceCard.title));
        int modeBannColor = !showStatusDetail && guidanceStyle != 3
                ? (guidanceStyle == 2 ? guidanceTheme.warning : guidanceTheme.text) : guidanceTheme.error;
        guidanceModeLabel.setTextColor(modeBannColor);

        guidanceStatusLabel.setText((String) (showStatusDetail && !showStatusLabel ? statusLine.detail : guidanceCard.detail));
        guidanceStatusLabel.setVisibility(View.VISIBLE);

        StopMode currentStop = (StopMode) guidancePanel.stopMode;
        boolean stopFlag = currentStop != StopMode.NONE;
        int btnTextId;
        // With no stop action the button leads to setup, radio setup for a radio issue and review
        // setup otherwise; with one it reads Stop Hunt or Stop Replies. When neither applies a
        // label is still set but the button is hidden below.
        if (!stopFlag && showStatusDetail) {
            btnTextId = ((IssueKind) guidancePanel.issueKind == IssueKind.RADIO) ? R.string.operator_radio_setup : R.string.operator_review_setup;
        } else {
            btnTextId = (currentStop == StopMode.STOP_HUNT) ? R.string.hunter_stop : R.string.operator_stop_replies_short;
        }
        ((Button) (guidancePanel.action)).setText(btnTextId);
        ((Button) (guidancePanel.action)).setContentDescription(((Button) guidancePanel.action).getText() + ". " + guidanceStatusLabel.getText());

        float density = guidanceContext.getResources().getDisplayMetrics().density;
        // Stop buttons use variant 3 and setup buttons 2; the description joins the button label
        // with the detail shown above it.
        int variant = stopFlag ? 3 : 2;
        (new ButtonStyler(guidanceTheme, density)).apply((Button) (guidancePanel.action), variant);

        ((Button) (guidancePanel.action)).setVisibility(!showStatusDetail && !stopFlag ? View.GONE : View.VISIBLE);

        addCard(container);

        // renderQso queues its cards into the same collector, so they land between the guidance
        // panel and the activity strip.
        renderQso(compactMode, snapshot);

        ActivityProgress progressData = snapshot.activity;
        ThemeColors recoveryTheme = this.theme;

        if (snapshot.showActivity) {
            FrameLayout progressLayout = new FrameLayout(context);
            progressLayout.setPadding(DisplayUtils.dp(context, 7), DisplayUtils.dp(context, compactMode ? 3 : 5), DisplayUtils.dp(context, 7), DisplayUtils
                    .dp(context, compactMode ? 3 : 5));
            int progBgColor = recoveryTheme.surface;
            int progTextColor = recoveryTheme.text;
            int progAccentColor = recoveryTheme.success;
            progressLayout.setBackgroundColor(progBgColor);

            LinearLayout progRow = new LinearLayout(context);
            progRow.setOrientation(LinearLayout.HORIZONTAL);
            progRow.setGravity(Gravity.CENTER);

            IntPair3 contactCounts = progressData.qualification;
            // Whether the activation runs is the snapshot's activation, not the progress.
            int iconTint = snapshot.activeQso != null && snapshot.activeQso.isActive() ? progAccentColor : progTextColor;
            ImageView progIcon = new ImageView(context);
            // An icon id of 0 from the lookup falls back to the normal activity icon.
            int iconRes = Clock.iconFor(ActivationPrograms.of(progressData.activity));
            progIcon.setImageResource(iconRes == 0 ? R.drawable.ic_activity_normal : iconRes);
            progIcon.setImageTintList(ColorStateList.valueOf(iconTint));
            progIcon.setContentDescription(progressData.getActivityLabel());
            int progIconSize = DisplayUtils.dp(context, compactMode ? 18 : 22);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(progIconSize, DisplayUtils
                    .dp(context, compactMode ? 18 : 22));
            progRow.addView(progIcon, iconParams);

            TextView progText = text(progressData.getActivityLabel() + "  " + progressData
                    .getProgressText());
            int progTextSize = compactMode ? (this.wideScreen ? 13 : 11) : (this.wideScreen ? 14 : 13);
            progText.setTextSize(progTextSize);
            progText.setTypeface(Typeface.DEFAULT_BOLD);
            progText.setTextColor(iconTint);
            progText.setPadding(DisplayUtils.dp(context, 5), 0, 0, 0);
            progRow.addView(progText);
            progressLayout.addView(progRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            // Any blocker gives NOT READY in the error color; with none, warnings give READY with
            // a warning sign in the warning color, and no warnings a plain READY in the success
            // color.
            boolean hasCqIssues = !cqBlockReasons.isEmpty();
            List queueIssues = (List) readiness.warnings;
            String readyText = hasCqIssues ? "\u25CF NOT READY" : (queueIssues
                    .isEmpty() ? "\u25CF READY" : "\u26A0 READY");
            int readyColor = hasCqIssues ? recoveryTheme.error : (queueIssues.isEmpty() ? progAccentColor : recoveryTheme.warning);
            float readySize = compactMode ? (float) (this.wideScreen ? 14 : 12) : (this.wideScreen ? 15 : 13);
            TextView readyText_v = text(readyText);
            readyText_v.setTextSize(readySize);
            readyText_v.setTextColor(readyColor);
            readyText_v.setGravity(Gravity.END);
            progressLayout.addView(readyText_v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));

            addCard(progressLayout);

            // The pair's first value is the confirmed count and the second the total, passed in
            // that order to both strings; this card shows only together with the activity strip.
            if (contactCounts != null) {
                int totalContacts = contactCounts.second;
                int confirmedContacts = contactCounts.first;
                TextView contactLabel = new TextView(context);
                contactLabel.setTag("pota-contact-counts");
                contactLabel
                        .setText(context.getString(R.string.pota_contact_counts, Integer.valueOf(confirmedContacts), Integer.valueOf(totalContacts)));
                contactLabel.setContentDescription(context.getString(R.string.pota_contact_counts_description, Integer.valueOf(confirmedContacts), Integer.valueOf(totalContacts)));
                contactLabel.setTextColor(progTextColor);
                float contactSize = compactMode ? 12.0F : 14.0F;
                contactLabel.setTextSize(contactSize);
                contactLabel.setGravity(Gravity.CENTER);
                // Converts 5 dp to pixels by hand: density 2.75 gives round(13.75) = 14 px on each
                // side.
                int labelPadding = Math.round(context
                        .getResources().getDisplayMetrics().density * 5.0F);
                contactLabel.setPadding(labelPadding, labelPadding, labelPadding, labelPadding);
                addCard(contactLabel);
            }
        }

        // A pending-log card is queued only when a non-null entry can be chosen.
        if (!pendingLogs.isEmpty()) {
            Descriptor pendingItem;

            // An entry in state 1 wins; otherwise the last entry in state 3, else the first one.
            if (!pendingLogs.isEmpty()) {
                pendingItem = null;
                // As the loop runs, a state-1 entry ends it and wins; otherwise the first non-null
                // entry is taken, replaced once by the first later state-3 entry, and a state-3
                // choice is then kept. States [2, 3, 3] pick the first 3, [2, 3, 1] the 1, and [2,
                // 4] the 2.
                for (Object item : pendingLogs) {
                    Descriptor pd = (Descriptor) item;
                    if (pd == null)
                        continue;
                    int pdState = pd.state;
                    if (pdState == 1) {
                        pendingItem = pd;
                        break;
                    }
                    if (pendingItem != null && (pendingItem.state == 3 || pdState != 3))
                        continue;
                    pendingItem = pd;
                }
            } else {
                pendingItem = null;
            }

            if (pendingItem != null) {
                int pendingState = pendingItem.state;
                QsoRecord2 qsoRecord = pendingItem.record;
                PendingLogCard existingCard = this.pendingLogCard;
                // Reused when record id and state match; otherwise a new card gets review and
                // discard callbacks with host codes 4 and 5. The descriptor and summary are
                // refreshed every render either way.
                if (existingCard == null || !((String) existingCard.recordId).equals(qsoRecord.id) || existingCard.state != pendingState) {
                    OperatorHost callbackHost = this.host;
                    HostCallback reviewCallback = new HostCallback(callbackHost, 4);
                    HostCallback discardCallback = new HostCallback(callbackHost, 5);
                    ThemeColors themeRef = this.theme;
                    this.pendingLogCard = new PendingLogCard(context, themeRef, pendingItem, reviewCallback, discardCallback);
                }
                PendingLogCard logCard = this.pendingLogCard;
                int pendingCount = pendingLogs.size();
                logCard.descriptor = pendingItem;
                Context cardContext = (Context) logCard.context;
                // Helpers.ordinal maps the state to 0 to 3 for review, saving, saved and
                // discarding; any other index throws.
                int stateIndex = Helpers.ordinal(pendingState);
                int stateText;
                if (stateIndex == 0) {
                    stateText = R.string.operator_pending_log_review;
                } else if (stateIndex == 1) {
                    stateText = R.string.pending_qso_saving;
                } else if (stateIndex == 2) {
                    stateText = R.string.operator_pending_log_saved;
                } else if (stateIndex == 3) {
                    stateText = R.string.pending_qso_discarding;
                } else {
                    throw new IncompatibleClassChangeError();
                }
                // The count part is filled only when several logs wait: with 3 entries the count
                // string goes in, with one an empty string.
                String stateLabel = cardContext.getString(stateText);
                ((TextView) logCard.summary)
                        .setText(cardContext.getString(R.string.operator_pending_log_summary, stateLabel, qsoRecord.callsign,
                        pendingCount > 1 ? cardContext.getString(R.string.operator_pending_log_count, Integer.valueOf(pendingCount)) : "",
                        pendingItem.message));
                addCard((LinearLayout) (this.pendingLogCard).root);
            }
        }

        // The action panel's view list is rebuilt every render: the queue button always, the
        // hunter button unless a hunt runs, and the skip button during a hunt or QSO.
        QsoActionPanel queuePanel = this.qsoActions;
        ViewCollector queueViews = (ViewCollector) queuePanel.views;
        queueViews.views.clear();
        TextView qsoQueueLabel = (Button) (queuePanel.queueButton);
        qsoQueueLabel.setText(R.string.qso_queue);
        queueViews.add(qsoQueueLabel);
        View actionButton_q = (Button) (queuePanel.hunterButton);
        List pendingEntries = snapshot.stages;
        // The hunter button is enabled only with no CQ blocker, no transmission, no QSO, no active
        // CQ and no pending log.
        actionButton_q.setEnabled((cqBlockReasons.isEmpty() &&
                !snapshot.transmitting && !snapshot.inQso() && !isCqMode && pendingLogs.isEmpty()));

        if (!huntRunning)
            queueViews.add(actionButton_q);
        // -1 stands for no stage entries.
        long firstQsoRecord = pendingEntries.isEmpty() ? -1L : ((StageEntry) pendingEntries
                .get(0)).recordId;
        // The key ties the skip button to its target, for example "hunt:42:K1ABC" or "contact:42";
        // a new key builds a new button because its runnable captures the host (hunt) or the
        // record id (contact).
        String huntStatusKey = huntRunning ? ("hunt:" + firstQsoRecord + ":" + huntTarget) : ("contact:" + firstQsoRecord);
        if ((Button) queuePanel.skipButton == null || !huntStatusKey.equals(queuePanel.key)) {
            queuePanel.key = huntStatusKey;
            Runnable huntActionRunnable;
            if (huntRunning) {
                OperatorHost panelHost = (OperatorHost) queuePanel.host;
                huntActionRunnable = new HostTask(panelHost, 2);
            } else {
                huntActionRunnable = new BackgroundTask2(queuePanel, firstQsoRecord, 5);
            }
            queuePanel.skipButton = queuePanel.createActionButton(R.id.qso_skip_station_action, huntActionRunnable);
        }
        ((Button) queuePanel.skipButton).setText(huntRunning ? R.string.hunter_skip : R.string.qso_skip_station);
        ((Button) queuePanel.skipButton).setEnabled(huntRunning ? !huntTarget.isEmpty()
                : snapshot.inQso() && snapshot.qsoState != QsoState.COMPLETE && firstQsoRecord >= 0L);
        // During a hunt skip needs a target; otherwise it needs a QSO that is not COMPLETE and a
        // record id of 0 or more.
        if (huntRunning || snapshot.inQso())
            queueViews.add((Button) queuePanel.skipButton);
        queueViews.applyTo((LinearLayout) queuePanel.root);

        addCard((LinearLayout) queuePanel.root);

        LogbookView workspaceViews = this.workspace;
        // Hunt view: the workspace enters mode 3, dropping a saved override when coming from
        // another mode, sets the waiting and candidates filters, and shows the candidate count
        // plus chips for at most the first three. Five candidates give a count of 5 and chips
        // ranked 1 to 3.
        if (huntRunning) {
            List huntCandidates = snapshot.huntCandidates;
            RefreshState refreshState_h = (RefreshState) workspaceViews.refresh;
            if (refreshState_h.mode != 3) {
                refreshState_h.override = null;
            }
            refreshState_h.mode = 3;
            ViewCollector candidateChips = (ViewCollector) workspaceViews.chips;
            candidateChips.views.clear();
            HashSet contactFilterTags = (HashSet) workspaceViews.filters;
            contactFilterTags.clear();
            contactFilterTags.add("waiting");
            contactFilterTags.add("candidates");
            TextView contactCountDisplay = (TextView) workspaceViews.header;
            Context workspaceContext = (Context) workspaceViews.context;
            contactCountDisplay.setText(workspaceContext.getString(R.string.workspace_hunt_queue, Integer.valueOf(huntCandidates
                    .size())));
            candidateChips.add(contactCountDisplay);
            for (int candidateIdx = 0; candidateIdx < Math.min(3, huntCandidates.size()); candidateIdx++) {
                Button huntChip = workspaceViews.chip("hunt:" + (String) huntCandidates.get(candidateIdx));
                huntChip.setText(workspaceContext.getString(R.string.workspace_hunt_rank,
                        Integer.valueOf(candidateIdx + 1), huntCandidates.get(candidateIdx)));
                huntChip.setOnClickListener(new HuntRankClickListener(workspaceViews, 0));
                candidateChips.add(huntChip);
            }
            workspaceViews.finish();
        } else {
            // Other views use mode 1 with automatic replies and 2 without; a mode change clears
            // the override. Without an override the filter shows only when the follow-up list is
            // empty and replies are off.
            RefreshState rivalSummary = (RefreshState) workspaceViews.refresh;
            boolean queueIsEmpty = followUp.entries.isEmpty();
            int filterTag = hasAutoReplies ? 1 : 2;
            if (rivalSummary.mode != filterTag)
                rivalSummary.override = null;
            rivalSummary.mode = filterTag;
            Boolean cachedFilter = (Boolean) rivalSummary.override;
            boolean showFilter = cachedFilter != null ? cachedFilter.booleanValue() : (queueIsEmpty && !hasAutoReplies);
            workspaceViews.bind(followUp, showFilter);
        }
        addCard((LinearLayout) workspaceViews.root);

        // Recovery panel: its view list is rebuilt each render, while the suspended button and
        // last-saved view are built once and then relabelled.
        HunterHost recoveryStatus_t = this.operatorPanel;
        Context hunterCtx = (Context) recoveryStatus_t.context;
        ViewCollector hunterPanel = (ViewCollector) recoveryStatus_t.views;
        hunterPanel.views.clear();
        OperatingStatus status_v = status;
        if (!((List) status_v.suspended).isEmpty()) {
            Button drainCount = (Button) recoveryStatus_t.suspendedButton;
            if (drainCount == null) {
                drainCount = new Button(hunterCtx);
                ThemeColors drainStyle = ThemeColors.from(hunterCtx);
                float drainScreenDensity = hunterCtx.getResources().getDisplayMetrics().density;
                (new ButtonStyler(drainStyle, drainScreenDensity)).apply(drainCount, 2);
                drainCount.setAllCaps(false);
                drainCount.setSingleLine(false);
                int drainButtonMinHeight = Math.round(hunterCtx
                        .getResources().getDisplayMetrics().density * 48.0F);
                drainCount.setMinHeight(drainButtonMinHeight);
                LinearLayout.LayoutParams drainBtnLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                drainBtnLayout.topMargin = Math.round(hunterCtx
                        .getResources().getDisplayMetrics().density * 6.0F);
                drainCount.setLayoutParams(drainBtnLayout);
                recoveryStatus_t.suspendedButton = drainCount;
            }
            // The listener is replaced on each render so it acts on the current status object.
            drainCount.setText(hunterCtx.getString(R.string.operator_suspended, Integer.valueOf(((List) status_v.suspended)
                    .size())));
            ((Button) recoveryStatus_t.suspendedButton).setOnClickListener(new ActionClickListener6(9, recoveryStatus_t, status_v));
            hunterPanel.add((Button) recoveryStatus_t.suspendedButton);
        }
        QsoRecord2 pendingReply = (QsoRecord2) status_v.lastSaved;
        if (pendingReply != null) {
            if ((TextView) recoveryStatus_t.lastSavedView == null) {
                TextView savedView = new TextView(hunterCtx);
                recoveryStatus_t.lastSavedView = savedView;
                savedView.setTag("operator-last-saved");
                ((TextView) recoveryStatus_t.lastSavedView).setTextColor(ThemeColors.from(hunterCtx).text);
                int replySavePaddingSize = Math.round(hunterCtx.getResources().getDisplayMetrics().density * 12.0F);
                ((TextView) recoveryStatus_t.lastSavedView).setPadding(replySavePaddingSize, replySavePaddingSize, replySavePaddingSize, replySavePaddingSize);
            }
            TextView pendingSaveLabel = (TextView) recoveryStatus_t.lastSavedView;
            String pendingSaveText =
                    hunterCtx.getString(R.string.operator_last_saved, pendingReply.callsign,
                            pendingReply.band(), pendingReply.mode(), DateUtils.format(DateUtils.timeFormat, pendingReply.savedAt));
            pendingSaveLabel.setText(pendingSaveText);
            hunterPanel.add((TextView) recoveryStatus_t.lastSavedView);
        }
        hunterPanel.applyTo((LinearLayout) recoveryStatus_t.root);

        addCard((LinearLayout) recoveryStatus_t.root);
        // Banners follow the recovery panel: guard text when non-empty, the drain notice when
        // present, and the reply message when non-empty, in the warning color if flagged.
        if (!guard.isEmpty()) {
            addCard(StatusCard.banner(context, recoveryTheme, guard, recoveryTheme.warning, compactMode));
        }

        if (drain != null) {
            // With drain.flag set the banner text is the warning sign alone.
            String drainTitle = drain.flag ? "" : ("RX window not trusted: " + drain.message);
            addCard(StatusCard.banner(context, recoveryTheme, "\u26A0 " + drainTitle, recoveryTheme.warning, compactMode));
        }

        if (!reply.message.isEmpty()) {
            int replyColor = reply.flag ? recoveryTheme.warning : recoveryTheme.secondaryText;
            addCard(StatusCard.banner(context, recoveryTheme, reply.message, replyColor, compactMode));
        }

        // The lock pass comes after the header is filled and after every step above has set the
        // buttons, so a locked status leaves cq, answer, resume and log disabled whatever was
        // decided earlier.
        this.cards.applyTo(header);
        if (status_v.locked) {
            primaryButton.setEnabled(false);
            OperatorButtons lockedButtons = this.buttons;
            ((Button) lockedButtons.answer).setEnabled(false);
            ((Button) lockedButtons.resume).setEnabled(false);
            ((Button) lockedButtons.log).setEnabled(false);
        }
    }

    /**
     * Queues the QSO section for one of three cases: a completed QSO, no QSO (with or without a
     * selected decode), or a QSO in progress; each early return leaves the later cards out.
     */
    public final void renderQso(boolean compactMode, OperatingSnapshot snapshot) {
        double nearbyDtThreshold = snapshot.dtWarnThreshold;
        OperatorButtons buttons = this.buttons;
        Button logButton = (Button) (buttons.log);
        Button answerButton = (Button) (buttons.answer);
        CachedValue activityHolder = snapshot.selection;
        String callsign = snapshot.partnerCall;
        boolean isTransmitting = snapshot.transmitting;
        DecodeRecord decodeRecord = (DecodeRecord) activityHolder.value;
        ThemeColors cardTheme = this.theme;
        // A completed QSO that is no longer transmitting gets a completion card; the stop row is
        // added only when render has not already paired stop with CQ.
        if (snapshot.inQso() && snapshot.qsoState == QsoState.COMPLETE && !isTransmitting) {
            addCard(statusCard(R.drawable.ic_complete, "QSO complete with " + callsign, "Finish and wait for operator CQ", cardTheme.success, compactMode));
            if (hasCqControls(snapshot))
                return;
            Button stopQsoButton = (Button) (buttons.stopQso);
            stopQsoButton.setText(R.string.stop_qso);
            stopQsoButton.setTag("operate-stop-qso");
            stopQsoButton.setEnabled(true);
            addCard(singleRow(stopQsoButton, compactMode, 3));
            return;
        }
        Context context = this.activity;
        // Outside a QSO a selected decode gives a ready card, its metrics, an Answer or Close out
        // button and the CQ controls; with no selection the CQ progress panel and CQ controls
        // appear.
        if (!snapshot.inQso()) {
            if (decodeRecord != null) {
                String decodeCall = decodeRecord.callsign;
                boolean closeOut = decodeRecord.needsFinal;
                String title = closeOut ?
                        decodeCall.concat(" needs RR73 again") :
                        decodeCall.concat(" is ready");
                String retryLabel;
                // repeatFinal overrides the step: otherwise step ordinal 1 or 2 asks for a report,
                // 3 a grid exchange, 4 an R-report, 5 RR73, and any other ordinal answers now.
                if (decodeRecord.repeatFinal) {
                    retryLabel = "retransmit RR73; no duplicate log";
                } else {
                    int ordinal = decodeRecord.step.ordinal();
                    retryLabel = ordinal != 1 && ordinal != 2
                            ? ordinal != 3
                            ? ordinal != 4 ? ordinal != 5 ? "answer now" : "send RR73" : "send R-report"
                            : "exchange grid" : "send report";
                }
                addCard(statusCard(R.drawable.ic_send, title, retryLabel, cardTheme.accent, compactMode));

                LinearLayout p = new LinearLayout(context);
                p.setOrientation(LinearLayout.HORIZONTAL);
                p.setGravity(Gravity.CENTER_VERTICAL);
                p.setPadding(DisplayUtils.dp(context, 6), DisplayUtils.dp(context, 2), DisplayUtils.dp(context, 6), DisplayUtils.dp(context, 2));
                p.setBackgroundColor(cardTheme.surface);
                String lastTime = decodeRecord.lastTime;
                addMetric(p, "RX dB", formatNumber(decodeRecord.snr), 0.8F, cardTheme.text);
                double dt = decodeRecord.dt;
                // DT shows a sign and two decimals and turns the warning color at the threshold:
                // threshold 0.5 with dt -0.62 shows "-0.62" in warning color.
                addMetric(p, "DT", String.format(Locale.US, "%+.2f", Double.valueOf(dt)), 0.9F,
                        Math.abs(dt) >= nearbyDtThreshold ? cardTheme.warning : cardTheme.text);
                addMetric(p, "Hz", String.valueOf(decodeRecord.frequency), 0.9F, cardTheme.text);
                String lastMessage = decodeRecord.lastMessage;
                // Message and time are joined with " · " when both exist; a time alone shows the
                // time, a message alone the message, and neither a dash.
                String lastRx = !lastTime.isEmpty() ? lastMessage + (lastMessage.isEmpty() ? "" : " \u00B7 ") + lastTime : lastMessage;
                addMetric(p, "Last RX", lastRx.isEmpty() ? "\u2014" : lastRx, 1.4F, cardTheme.text);
                addCard(p);

                // The countdown uses the decode's own timing and slot, not the snapshot's.
                answerButton.setText(withCountdown(snapshot, (closeOut ? "Close out " : "Answer ").concat(decodeCall), (FtMode) decodeRecord.timing, (OperatorId) decodeRecord.slot));
                answerButton.setEnabled(true);
                addCard(singleRow(answerButton, compactMode, 1));
                addCard(cqControls(compactMode, snapshot));
                return;
            }
            PostTxPanel panel = this.progressPanel;
            if (panel == null) {
                panel = new PostTxPanel(context, cardTheme);
                this.progressPanel = panel;
            }
            panel.bind(cqProgress(snapshot), compactMode);
            addCard(this.progressPanel);
            addCard(cqControls(compactMode, snapshot));
            return;
        }
        // In-QSO path: log button, transmit text, optional warning title, the QSO card, stop row,
        // next-reply banner, and the resume row when paused.
        logButton.setText(R.string.operator_log_qso);
        logButton.setTooltipText(context.getString(R.string.operator_log_explanation));
        logButton
                .setContentDescription(context
                        .getString(R.string.operator_log_qso) + ". " + context
                        .getString(R.string.operator_log_explanation));
        int retryLimit = snapshot.retryLimit;
        int retryCount = snapshot.retryCount;
        boolean isRadioReady = snapshot.radioReady;
        String txMessage = snapshot.queuedMessage;
        List messageQueue = snapshot.stages;
        String currentDisplay = snapshot.sentMessage;
        // Logging needs a partner and the snapshot's permission.
        boolean canLog = (!callsign.isEmpty() && snapshot.canLog);
        logButton.setEnabled(canLog);
        styleButton(logButton, compactMode, 2);
        // The sent message is used only when the transmit partner is this QSO's partner.
        boolean txByMe = callsign.equalsIgnoreCase(snapshot.txPartner);
        boolean paused = snapshot.txPaused;
        // Whitespace runs collapse before comparison, so "RR73  K1ABC" and "RR73 K1ABC" are equal
        // and no change is flagged; a change also needs txByMe and an armed transmitter.
        String current_ = currentDisplay.trim().replaceAll("\\s+", " ");
        String queued_ = txMessage.trim().replaceAll("\\s+", " ");
        boolean isChanged = txByMe && snapshot.txArmed && !current_.equals(queued_);
        DecodeRecord selectedSpot = snapshot.currentDecode;
        String effectiveMessage = txByMe ? currentDisplay : "";
        String slotText = transmitTiming(snapshot);
        // Shown message: the queued one when it changed, the sent one when sending to this
        // partner, otherwise the queued one.
        String statusMessage = isChanged ? txMessage.trim() : (txByMe ? effectiveMessage.trim() : txMessage.trim());
        boolean messageIsEmpty = statusMessage.isEmpty();
        // A waiting message on a radio that is not ready turns the text into a setup problem.
        boolean hasRadioError = !messageIsEmpty && !isRadioReady;
        Math.max(0, Math.max(1, retryLimit) - Math.max(0, retryCount));
        // First match wins: changed message means updating; own partner means transmitting or
        // ready with timing; then radio problem; a waiting message starts automatically, or waits
        // for Transmit when paused; nothing left means listening.
        String countdownText = isChanged ? "Updating transmit\u2026" :
                (txByMe ? (isTransmitting ? "Transmitting\u2026" :
                        ("Ready to transmit \u00B7 " + slotText.trim())) :
                        (hasRadioError ? "Radio setup required" :
                                (!messageIsEmpty ? (!paused ? ("Starting automatically \u00B7 " + slotText.trim())
                                        : ("Transmit \u00B7 " + slotText.trim())) : "Listening\u2026")));
        boolean txProtection = snapshot.txProtection;
        // Title and tone share one priority: protection (3), paused (2), changed message (2); with
        // none the title is empty and the tone 1.
        String cardTitle = txProtection ? "TX PROTECTION ACTIVE \u00B7 acknowledge before retry" :
                (paused ? "Transmit paused \u00B7 use Resume TX when ready" :
                        (isChanged ? "Message changed \u00B7 updating transmit; next eligible slot if this window ends" :
                                ""));
        int cardColor = txProtection ? 3 :
                (paused ? 2 :
                        (isChanged ? 2 : 1));
        // TX direction applies while transmitting or when any message exists; otherwise the shown
        // message becomes the next expected reply.
        boolean showTxCard = isTransmitting || !messageIsEmpty || !txMessage.isEmpty() || !currentDisplay.isEmpty();
        if (!showTxCard) {
            statusMessage = nextReplyText(snapshot);
        }
        StringPair incompletePair = null;
        TxSwitchState txSwitchState = snapshot.txSwitch;
        if (txSwitchState != null) {
            boolean txSwitchIncomplete = txSwitchState.incomplete;
            String lastPendingMessage = txSwitchState.message;
            // A pending switch shows only when its normalized message is non-blank and differs
            // from what is being sent. The label marks an incomplete transmission, adding audio
            // pending if audio has not finished, or a plain pending switch; the detail names the
            // previous message.
            if (!ExchangeUtils.normalize(lastPendingMessage).isEmpty() && !TxCoordinator.sameMessage(currentDisplay, lastPendingMessage)) {
                String switchStatusLabel = lastPendingMessage + (txSwitchIncomplete ?
                        (txSwitchState.audioFinished ? " \u00B7 INCOMPLETE TX" : " \u00B7 INCOMPLETE TX \u00B7 audio pending") :
                        " \u00B7 switch pending");
                String switchStatusDetail = "Previous: " + currentDisplay.trim() + (txSwitchIncomplete ? " \u00B7 INCOMPLETE TX" : " \u00B7 transmitting until switch");
                incompletePair = new StringPair(switchStatusLabel, switchStatusDetail);
            }
        }
        // The switch detail becomes a line under any existing title, the switch label replaces the
        // shown message, and tone 1 rises to 2 so the title gets the warning background.
        if (incompletePair != null) {
            String mergedCardTitle = cardTitle.isEmpty() ? incompletePair.second : (cardTitle +
                    "\n" + incompletePair.second);
            String mergedStatusMessage = incompletePair.first;
            cardTitle = mergedCardTitle;
            statusMessage = mergedStatusMessage;
            if (cardColor == 1)
                cardColor = 2;
        }
        // A blank message after all this falls back to the next reply and sets the direction badge
        // to RX.
        if (statusMessage.trim().isEmpty()) {
            statusMessage = nextReplyText(snapshot);
            showTxCard = false;
        }
        ArrayList<StageChip> pendingQueueLabels = new ArrayList<>();
        // One chip per non-null stage entry: ordinals 0 to 3 give CALL, REPORT, R-REPORT and
        // FINAL, any other "73", and a null stage "?".
        for (Object item : messageQueue) {
            StageEntry queueItem = (StageEntry) item;
            if (queueItem == null)
                continue;
            QsoMessage queuePhase = queueItem.stage;
            String queueLabel = (queuePhase == null) ? "?" :
                    ((queuePhase.ordinal() == 0) ? "CALL" :
                            ((queuePhase.ordinal() == 1) ? "REPORT" :
                                    ((queuePhase.ordinal() == 2) ? "R-REPORT" :
                                            ((queuePhase.ordinal() == 3) ? "FINAL" : "73"))));
            pendingQueueLabels.add(new StageChip(queueLabel, queueItem.skipped, queueItem.current, queueItem.done, queueItem.stage, queueItem.recordId));
        }
        LocalReport localReport = snapshot.localReport;
        String qsoStateText = localReport.describe(snapshot.nowMillis, snapshot.reportContext);
        String rxDb = (selectedSpot == null) ? "\u2014" : formatNumber(selectedSpot.snr);
        String dtMs = (selectedSpot == null) ? "\u2014" : String.format(Locale.US, "%+.2f", Double.valueOf(selectedSpot.dt));
        // A frequency of 0 or less shows a dash, the same as having no decode.
        String baseFrequencyHz = (selectedSpot == null || (selectedSpot.frequency) <= 0) ? "\u2014" : String.valueOf(selectedSpot.frequency);
        String recentDecodes = (selectedSpot == null) ? "\u2014" : selectedSpot.lastRx;
        // STOPPED when paused, protected or the radio is not ready; otherwise ON AIR while
        // transmitting, the upper-cased transmit timing when a message waits, or RX.
        String modeLabel = !paused && !txProtection && isRadioReady
                ? isTransmitting ? "ON AIR" : !messageIsEmpty ? transmitTiming(snapshot).toUpperCase(Locale.US) : "RX"
                : "STOPPED";
        String statusSnapshot = showTxCard ? "TX" : "RX";
        String retryText = "Retry " + Math.max(0, retryCount) + " of " + Math.max(1, retryLimit);
        String locationText = snapshot.locationText;
        String distanceText = snapshot.distanceText;
        int reportState = localReport.state;
        // Local report states 1, 2 and 3 count as present and give the report chip the success
        // colors.
        boolean hasLocalReport = reportState == 1 || reportState == 2 || reportState == 3;
        // Blank values get placeholders here; the stage list becomes an unmodifiable copy, or the
        // shared empty list when no stages exist.
        String callText = orDefault(callsign, "\u2014");
        String modeText = orDefault(modeLabel, "WAIT RX");
        String directionText = orDefault(statusSnapshot, "RX");
        String replyText = orDefault(statusMessage, "Waiting for next reply");
        String retryHint = orDefault(retryText, "Retry 0/1");
        List<StageChip> stageChips = pendingQueueLabels.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(pendingQueueLabels));
        String locationLabel = orDefault(locationText, "Location unknown");
        String distanceLabel = orDefault(distanceText, "\u2014");
        String reportText = orDefault(qsoStateText, "NO LOCAL REPORT");
        String snrText = orDefault(rxDb, "\u2014");
        String dtText = orDefault(dtMs, "\u2014");
        String hzText = orDefault(baseFrequencyHz, "\u2014");
        String lastRxText = orDefault(recentDecodes, "\u2014");
        String cardTitleTrimmed = cardTitle.trim();
        // The title banner sits above the QSO card only when non-blank; tone 3 uses the error
        // fill, other tones the warning fill.
        if (!cardTitleTrimmed.isEmpty()) {
            TextView titleView = text(cardTitleTrimmed);
            titleView.setId(R.id.qso_state);
            boolean wide = this.wideScreen;
            int titleFontSize = compactMode ? (wide ? 14 : 12) : (wide ? 16 : 14);
            titleView.setTextSize(titleFontSize);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            int titleTextColor = cardColor == 3 ? -1 : cardTheme.contrastText;
            titleView.setTextColor(titleTextColor);
            int titleBgColor = cardColor == 3 ? cardTheme.errorFill : cardTheme.warning;
            titleView.setPadding(DisplayUtils.dp(context, 9), DisplayUtils.dp(context, compactMode ? 5 : 7), DisplayUtils.dp(context, 9), DisplayUtils.dp(context, compactMode ? 5 : 7));

            int titleCornerRadius = DisplayUtils.dp(context, 6);
            GradientDrawable titleBg = new GradientDrawable();
            titleBg.setColor(titleBgColor);
            // The stroke is at least 1 px even where 1 dp rounds to 0.
            titleBg.setStroke(Math.max(1, DisplayUtils.dp(context, 1)), titleBgColor);
            titleBg.setCornerRadius(titleCornerRadius);
            titleView.setBackground(titleBg);
            addCard(titleView);
        }
        // The card is rebuilt when missing, when no stage entry supplies a record id, or when the
        // first entry's id changed; its stage callback and the log button are bound at creation.
        long currentRecordId = messageQueue.isEmpty() ? -1L : ((StageEntry) messageQueue.get(0)).recordId;
        QsoCardView qsoCardView = this.qsoCard;
        if (qsoCardView == null || currentRecordId < 0L || (currentRecordId != this.qsoCardRecordId)) {
            this.qsoCardRecordId = currentRecordId;
            OperatorHost cardCallback = this.host;
            MultiActionBiConsumer stageCallback = new MultiActionBiConsumer(2, cardCallback);
            qsoCardView = new QsoCardView(context, cardTheme, stageCallback, logButton);
            this.qsoCard = qsoCardView;
        }
        TextView distanceView = qsoCardView.distanceText;
        TextView locationView = qsoCardView.locationText;
        TextView retryView = qsoCardView.retryText;
        TextView messageView = qsoCardView.messageText;
        TextView callView = qsoCardView.targetText;
        LinearLayout stageRow = qsoCardView.progressRow;
        TextView stateView = qsoCardView.statusBadge;
        TextView reportView = qsoCardView.pskContextText;
        TextView directionView = qsoCardView.timingText;
        boolean wide = qsoCardView.wideScreen;
        ThemeColors colors = qsoCardView.theme;
        // Minimum row heights in dp; the stage row keeps 56 in both modes, matching the 56 dp
        // minimum of its chips.
        qsoCardView.setMinHeightDp(compactMode ? 40 : 48, qsoCardView.topRow);
        qsoCardView.setMinHeightDp(compactMode ? 42 : 50, qsoCardView.messageRow);
        qsoCardView.setMinHeightDp(56, stageRow);
        qsoCardView.setMinHeightDp(compactMode ? 40 : 48, qsoCardView.locationRow);
        qsoCardView.setMinHeightDp(compactMode ? 42 : 50, qsoCardView.metricsRow);
        callView.setText(callText);
        callView.setTextSize(compactMode ? wide ? 19 : 17 : wide ? 23 : 21);
        stateView.setText(modeText);
        stateView.setTextSize(compactMode ? (wide ? 14 : 12) : (wide ? 16 : 14));
        String upperState = modeText.toUpperCase(Locale.ROOT);
        // Badge color by text: STOPPED gives the error color, ON AIR or any text starting with TX
        // the accent, anything else such as RX or a timing text neutral.
        stateView.setTextColor(upperState.contains("STOPPED") ? colors.error
                : !upperState.contains("ON AIR") && !upperState.startsWith("TX") ? colors.neutral : colors.accent);
        directionView.setText(directionText);
        directionView.setTextSize(compactMode ? (wide ? 12 : 11) : (wide ? 13 : 12));
        boolean isTx = "TX".equalsIgnoreCase(directionText);
        directionView.setTextColor(isTx ? colors.onTx : colors.contrastText);
        directionView.setBackground(qsoCardView.outlined(isTx ? colors.txFill : colors.neutral, isTx ? colors.txFill : colors.neutral, qsoCardView.dp(4), 0));
        messageView.setText(replyText);
        messageView.setTextSize(compactMode ? wide ? 14 : 12 : wide ? 17 : 15);
        retryView.setText(retryHint);
        retryView.setTextSize(compactMode ? wide ? 12 : 11 : wide ? 14 : 13);
        if (stageChips == null) {
            stageRow.removeAllViews();
        } else {
            // Chips are reconciled in place: surplus children go from the end, and a child whose
            // tag already names the stage at that position is reused, so only changed positions
            // get new buttons; a null stage gives the tag "qso-stage-null".
            while (stageRow.getChildCount() > stageChips.size()) {
                stageRow.removeViewAt(stageRow.getChildCount() - 1);
            }
            for (int index = 0; index < stageChips.size(); index++) {
                StageChip chip = stageChips.get(index);
                QsoMessage stage = chip.stage;
                String label = chip.label;
                boolean skipped = chip.skipped;
                boolean current = chip.current;
                boolean done = chip.done;
                String tag = "qso-stage-" + stage;
                // Reuse the existing chip when it already shows this stage.
                boolean reuse = index < stageRow.getChildCount() && tag.equals(stageRow.getChildAt(index).getTag());
                Button chipButton;
                if (reuse) {
                    chipButton = (Button) stageRow.getChildAt(index);
                } else {
                    chipButton = new Button(qsoCardView.getContext());
                }
                chipButton.setAllCaps(false);
                chipButton.setMinWidth(0);
                chipButton.setMinimumWidth(0);
                chipButton.setMinHeight(qsoCardView.dp(56));
                chipButton.setGravity(Gravity.CENTER);
                // A chip is clickable only with a record id and a stage.
                chipButton.setEnabled(chip.recordId >= 0L && stage != null);
                chipButton.setTag(tag);
                chipButton.setOnClickListener(new ActionClickListener6(16, qsoCardView, chip));
                // Marker priority is current, then done, then skipped, then pending; compact mode
                // shortens R_REPORT to "R-RPT", and %n puts the label on a second line.
                String marker = current ? "\u25cf" : done ? "\u2713" : skipped ? "\u2014" : "\u25cb";
                String shown = compactMode && stage == QsoMessage.R_REPORT ? "R-RPT" : label;
                chipButton.setText(String.format(Locale.US, "%s%n%s", marker, shown));
                chipButton.setMaxLines(2);
                chipButton.setContentDescription(label + ": "
                        + (current ? "current" : done ? "complete" : skipped ? "skipped" : "pending"));
                chipButton.setTextSize(wide ? 14.0F : 12.0F);
                chipButton.setTypeface(!current && !done ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
                int fill = current ? colors.currentFill : done ? colors.success : colors.stageFill;
                int stroke = current ? colors.accent : done ? colors.success : colors.outline;
                chipButton.setTextColor(current ? colors.onCurrent : done ? colors.contrastText : skipped ? colors.secondaryText : colors.text);
                // Current chips get an accent outline 3 wide instead of 1.
                chipButton.setBackground(qsoCardView.outlined(fill, stroke, qsoCardView.dp(4), current ? 3 : 1));
                chipButton.setBackgroundTintList(null);
                chipButton.setPadding(qsoCardView.dp(2), qsoCardView.dp(compactMode ? 5 : 7), qsoCardView.dp(2), qsoCardView.dp(compactMode ? 5 : 7));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
                params.setMargins(0, 0, qsoCardView.dp(3), 0);
                // A new chip replaces any child at its index instead of being inserted before it.
                if (reuse) {
                    chipButton.setLayoutParams(params);
                } else {
                    if (index < stageRow.getChildCount()) {
                        stageRow.removeViewAt(index);
                    }
                    stageRow.addView(chipButton, index, params);
                }
            }
        }
        locationView.setText(locationLabel);
        locationView.setTextSize(compactMode ? (wide ? 13 : 11) : (wide ? 15 : 13));
        distanceView.setText(distanceLabel);
        distanceView.setTextSize(compactMode ? (wide ? 13 : 11) : (wide ? 15 : 13));
        reportView.setText("\u25c9  ".concat(reportText));
        reportView.setTextSize(compactMode ? wide ? 12 : 11 : wide ? 14 : 13);
        reportView.setTextColor(hasLocalReport ? colors.success : colors.secondaryText);
        reportView.setBackground(qsoCardView.outlined(hasLocalReport ? colors.successFill : colors.surface,
                hasLocalReport ? colors.success : colors.outline, qsoCardView.dp(5), 1));
        qsoCardView.setStackedText(qsoCardView.rxDbText, "RX dB", snrText, compactMode, colors.text);
        // DT for coloring is parsed back from the shown text: "+0.42" gives 0.42, a dash throws
        // and keeps 0, and "NaN" parses but is not finite, also keeping 0.
        double dtValue = 0.0;
        try {
            double parseDouble = Double.parseDouble(dtText.replace("+", "").replace("!", "").trim());
            if (Double.isFinite(parseDouble)) {
                dtValue = Math.abs(parseDouble);
            }
        } catch (NumberFormatException e) {
            // No numeric DT (placeholder shown): keep 0.
        }
        qsoCardView.setStackedText(qsoCardView.dtText, "DT", dtText, compactMode, dtValue >= nearbyDtThreshold ? colors.warning : colors.text);
        qsoCardView.setStackedText(qsoCardView.hzText, "Hz", hzText, compactMode, colors.text);
        qsoCardView.setStackedText(qsoCardView.lastRxText, "LAST RX", lastRxText, compactMode, colors.text);
        qsoCardView.applyDetailsVisibility();
        addCard(this.qsoCard);
        // Standalone stop row only when render has not already paired stop with CQ.
        if (!hasCqControls(snapshot)) {
            Button stopButton = (Button) (buttons.stopQso);
            stopButton.setText(R.string.stop_qso);
            stopButton.setTag("operate-stop-qso");
            stopButton.setEnabled(true);
            addCard(singleRow(stopButton, compactMode, 3));
        }
        // This path always ends its QSO card group with the next-reply banner.
        addCard(StatusCard.banner(context, cardTheme, "Next reply: " + nextReplyText(snapshot), cardTheme.text, compactMode));
        Button resumeButton = (Button) (buttons.resume);
        // Paused and protected states override the countdown text. Resume is enabled only when
        // paused, not protected, not already sending to this partner, with a waiting message, a
        // ready radio and no transmission; its row appears only when paused, in style 2 when no
        // message waits.
        String buttonText = paused ? "Resume TX \u00B7 operator action required" : (txProtection ? "TX stopped \u00B7 acknowledge before retry" : countdownText);
        resumeButton.setText(buttonText);
        boolean canEnableButton = paused && !txProtection && !txByMe && !messageIsEmpty && !hasRadioError && !isTransmitting;
        resumeButton.setEnabled(canEnableButton);
        if (paused)
            addCard(singleRow(resumeButton, compactMode, messageIsEmpty ? 2 : 1));
    }

    /**
     * Puts one shared button full width in a new row; DisplayUtils.detach runs before the add
     * because Android refuses to add a view that still has a parent, and these buttons sat in the
     * previous render's rows.
     */
    public final LinearLayout singleRow(Button button, boolean compactMode, int style) {
        DisplayUtils.detach(button);
        styleButton(button, compactMode, style);
        button.setAlpha(1.0F);
        Activity context = this.activity;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(0, DisplayUtils.dp(context, 1), 0, DisplayUtils.dp(context, 1));
        linearLayout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return linearLayout;
    }

    /**
     * Maps style to variant: 1 stays 1, 3 stays 3, any other value becomes 2. Compact mode then
     * overrides the text size and sets a 48 dp minimum height with 4 dp side padding; setMinHeight
     * and setMinimumHeight are both set because TextView and View each keep their own minimum.
     */
    public final void styleButton(Button button, boolean compactMode, int style) {
        Context context = this.activity;
        ButtonStyler styler = new ButtonStyler(this.theme, context.getResources().getDisplayMetrics().density);
        int variant = 1;
        if (style != 1) {
            variant = 3;
            if (style != 3)
                variant = 2;
        }
        styler.apply(button, variant);
        button.setTextSize(this.wideScreen ? 15.0F : 14.0F);
        if (compactMode) {
            button.setTextSize(this.wideScreen ? 14.0F : 12.0F);
            button.setMinHeight(DisplayUtils.dp(context, 48));
            button.setMinimumHeight(DisplayUtils.dp(context, 48));
            button.setPadding(DisplayUtils
                    .dp(context, 4), 0, DisplayUtils
                    .dp(context, 4), 0);
            button.setIncludeFontPadding(false);
        }
        // Alpha, single-line and ellipsize are reset on each call, since the same buttons are
        // styled again on every render.
        button.setAlpha(1.0F);
        button.setSingleLine(false);
        button.setEllipsize(null);
    }

    /**
     * Two shared buttons split a row equally; each keeps 3 dp of margin toward the middle for a 6
     * dp gap, and baseline alignment is off so a multi-line label does not shift its neighbour.
     */
    public final LinearLayout pairRow(Button first, Button second, boolean compactMode) {
        DisplayUtils.detach(first);
        DisplayUtils.detach(second);
        Activity context = this.activity;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setBaselineAligned(false);
        linearLayout.setPadding(0, DisplayUtils.dp(context, compactMode ? 1 : 3), 0, DisplayUtils
                .dp(context, compactMode ? 1 : 3));
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        layoutParams1.setMargins(0, 0, DisplayUtils
                .dp(context, 3), 0);
        layoutParams2.setMargins(DisplayUtils
                .dp(context, 3), 0, 0, 0);
        linearLayout.addView(first, layoutParams1);
        linearLayout.addView(second, layoutParams2);
        return linearLayout;
    }
}
