/*
 * Builds and refreshes the main operating screen: it arranges the workspace, builds the status
 * card, and fills that card's labels from the radio, activation and meter state. layoutWorkspace
 * places the side panel and main frame side by side or stacked. buildPanel detaches the shared
 * labels held in the activity's view holder, regroups them into rows chosen by screen size and
 * orientation, stores a FrameSlot holding the root, a visibility flag and a density, and then
 * calls refreshStatus. refreshStatus reads that slot to size and stack its texts, so the slot must
 * be stored before it runs. setTxOffset clamps a requested offset, then applies it at once or
 * queues it for the next transmit, and openRadioSetup opens either a workspace page or a setup
 * dialog.
 */
package app.belleto.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import unnamed.ActionListener;
import unnamed.ActivationPrograms;
import unnamed.ActivationReference;
import unnamed.ActivityBinding;
import unnamed.AndroidUiDispatch;
import unnamed.AudioLevelReader;
import unnamed.Band;
import unnamed.CalibrationController;
import unnamed.ClickAction;
import unnamed.Clock;
import unnamed.ClockSettings;
import unnamed.ClockHost;
import unnamed.CompactFrequencyLayout;
import unnamed.DecodeHistory;
import unnamed.DialogManager;
import unnamed.FrameSlot;
import unnamed.FtMode;
import unnamed.FtModeController;
import unnamed.HalfHeightScrollView;
import unnamed.LocalCacheStore;
import unnamed.LogbookView;
import unnamed.LotwBackupStore;
import unnamed.MainActivityBridge;
import unnamed.MainViewHolder;
import unnamed.OperatorId;
import unnamed.PreparedQso;
import unnamed.SyncList;
import unnamed.PhaseInfo;
import unnamed.PowerSwrMonitor;
import unnamed.QsoLogStore;
import unnamed.Activation;
import unnamed.RadioDeviceController;
import unnamed.RadioOperatingController;
import unnamed.RadioPanelController;
import unnamed.RadioSession;
import unnamed.SwrSweepDialog;
import unnamed.TuneActionListener;
import unnamed.StatusCoordinator;
import unnamed.RadioSetupPanel;
import unnamed.RadioStatus;
import unnamed.RadioTask;
import unnamed.RadioUtil;
import unnamed.RigModel;
import unnamed.RigModelIndicator;
import unnamed.RuntimeServiceHub;
import unnamed.ScopedTasks;
import unnamed.SessionAdapter;
import unnamed.ThemeColors;
import unnamed.ThemedWidgetStyler;
import unnamed.TxOffsetTask;
import unnamed.PageType;
import unnamed.WorkspaceController;

public final class MainPanelController {
    /**
     * The only state this class keeps; every method reaches the activity, its view holder and its
     * components through this bridge.
     */
    public final MainActivityBridge host;

    public MainPanelController(MainActivityBridge bridge) {
        host = bridge;
    }

    /**
     * Rebuilds the workspace row from scratch and does nothing unless the row, side panel and main
     * frame all exist. Both panels are detached from their previous parents first, because Android
     * refuses to add a view that still has a parent. The side panel is always wrapped in a fresh
     * HalfHeightScrollView, so it scrolls in either orientation.
     */
    public final void layoutWorkspace() {
        MainActivityBridge bridge = host;
        MainViewHolder ui = bridge.activity.views;
        LotwBackupStore layoutHelper = ui.tuneController;
        LinearLayout workspace = ui.workspaceRow;
        LinearLayout sidePanel = ui.sidePanel;
        FrameLayout mainFrame = ui.mainFrame;
        boolean landscape = bridge.isLandscape();
        if (workspace != null && sidePanel != null && mainFrame != null) {
            workspace.removeAllViews();
            LotwBackupStore.detachFromParent(sidePanel);
            LotwBackupStore.detachFromParent(mainFrame);
            ScrollView scroller = new HalfHeightScrollView(layoutHelper.context, landscape);
            scroller.addView(sidePanel, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Share of the row given to the side panel: 0.30 on large screens, 0.38 otherwise. For
            // example, a phone in landscape gives the main frame 1 - 0.38 = 0.62 of the width.
            float sideWeight = (layoutHelper.isLargeScreen() ? 30 : 38) / 100f;
            // Side by side in landscape, stacked otherwise.
            workspace.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            workspace.setPadding(0, layoutHelper.dp(6), 0, 0);
            if (landscape) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f - sideWeight);
                params.setMargins(0, 0, layoutHelper.dp(6), 0);
                workspace.addView(mainFrame, params);
                workspace.addView(scroller, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, sideWeight));
                return;
            }
            // Portrait: the scrolling side panel comes first at its content height with a 6 dp gap
            // below it. The main frame has height 0 and weight 1, so it takes whatever height
            // remains.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, layoutHelper.dp(6));
            workspace.addView(scroller, params);
            workspace.addView(mainFrame, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    /**
     * Converts dp to pixels through the session panel; getDimen and resolve forward here.
     */
    public final int px(int dp) {
        return host.activity.views.sessionPanel.dpToPx(dp);
    }
    /** Whether the radio session is up and ready for CAT commands. */
    public final boolean hasRadioLink() {
        // No session counts as no link, so callers need no null check.
        RadioSession session = host.activity.radioSession;
        return session != null && session.isEnabled();
    }
    /** A 14 sp label in the theme's text colour. */
    public final TextView newLabel(String text) {
        SwrSweepDialog panel = host.activity.views.sessionPanel;
        TextView label = panel.createLabel(14, panel.theme.textColor);
        label.setText(text);
        return label;
    }
    // The dialogs built around this panel ask for the same two helpers under these names.
    public final int getDimen(int dp) { return px(dp); }
    /** dp to pixels under the name the dialog sizing code calls it by. */
    public final int resolve(int dp) { return px(dp); }
    /** Re-arranges the side panel and main frame after a configuration change. */
    public final void layoutPanels() { layoutWorkspace(); }
    /** The status row refresh under the name the receive host calls it by. */
    public final void refresh() { refreshStatus(); }
    public final TextView createLabel(String text) { return newLabel(text); }
    /**
     * Builds the LogbookView on the first call from the labels the holder has at that moment and
     * caches it in views.timeLabels. Every later call returns that same instance.
     */
    public final LogbookView getStatusPanel() {
        MainActivity a = host.activity;
        MainViewHolder v = a.views;
        if (v.timeLabels == null) {
        v.timeLabels = new LogbookView(a, v.colorPalette, v.holdoverText, v.lockText, v.gridText, v.callText, v.titleText, v.subtitleText, v.detailText, v.statusText, v.statusLabel, v.versionText, new RadioPanelController(this));
        }
        return a.views.timeLabels;
    }

    /**
     * Rebuilds the status card and returns its root. The root from the current holdover slot is
     * reused when present; otherwise a new CompactFrequencyLayout is created. In either case the
     * root is emptied before the new rows are added.
     */
    public final FrameLayout buildPanel() {
        MainActivityBridge bridge = host;
        MainActivity activity = bridge.activity;
        MainViewHolder ui = activity.views;
        LotwBackupStore layoutHelper = ui.tuneController;
        FrameLayout root = (FrameLayout) ui.holdoverPanel.view;
        boolean landscape = bridge.isLandscape();
        ThemeColors colors = ui.colorPalette;
        TextView holdover = ui.holdoverText;
        TextView lock = ui.lockText;
        TextView grid = ui.gridText;
        TextView call = ui.callText;
        TextView status = ui.statusLabel;
        TextView update = ui.versionText;
        LinearLayout topRow = ui.topRow;
        TextView title = ui.titleText;
        TextView subtitle = ui.subtitleText;
        TextView detail = ui.detailText;
        TextView action = ui.statusText;
        // Groups the labels for the row helpers; its delegate is the two-label array of GPS and
        // network text read back in the loops below.
        LocalCacheStore panel = new LocalCacheStore(
                holdover, lock, grid, call,
                status, update,
                topRow, title, subtitle, detail,
                action, new TextView[]{ui.gpsText, ui.networkText});
        Context context = layoutHelper.context;
        Context metricContext = layoutHelper.context;
        root = root == null ? new CompactFrequencyLayout(context) : root;
        root.removeAllViews();
        boolean largeScreen = layoutHelper.isLargeScreen();
        // Width is clamped to at least 320 dp before the mode is chosen. Examples: a phone in
        // portrait at 400 dp gives mode 1 and at 600 dp gives mode 2; a large screen in portrait
        // at 800 dp gives mode 4; a large screen in landscape at 1200 dp gives mode 6, and at 1300
        // dp it gives mode 7.
        int screenWidthDp = Math.max(320, metricContext.getResources().getConfiguration().screenWidthDp);
        int screenHeightDp = Math.max(480, metricContext.getResources().getConfiguration().screenHeightDp);
        // 1-3: phone (narrow portrait, portrait, landscape); 4-6: the same for large screens; 7: very wide screens.
        int mode = screenWidthDp >= 1280 ? 7
                : !largeScreen ? (!landscape && screenWidthDp < 480 ? 1
                : !landscape ? 2 : 3)
                : (!landscape && screenWidthDp < 960 ? 4
                : !landscape ? 5 : 6);
        if (root instanceof CompactFrequencyLayout) {
            CompactFrequencyLayout compactRoot = (CompactFrequencyLayout) root;
            boolean compactPortrait = mode == 3;
            // The root's layout is restored and its flag set, then requestLayout makes it measure
            // again with the new flag; the flag is true only in mode 3.
            compactRoot.restoreLayout();
            compactRoot.compactExpanded = compactPortrait;
            compactRoot.requestLayout();
        }
        // True on phones and in mode 7, false in modes 4 to 6. It ends up in FrameSlot.visible,
        // which refreshStatus uses to choose 14 sp or 17 sp text and the "Radio" readiness word.
        boolean showingHoldover = !largeScreen || mode == 7;
        LinearLayout panelLayout = new LinearLayout(context);
        panelLayout.setOrientation(LinearLayout.VERTICAL);
        int panelColor = colors.cardBackground;
        int borderColor = colors.border;
        // The card is a rounded rectangle with a 14 dp radius and a 1 px border in the theme's
        // border colour.
        int cornerRadius = layoutHelper.dp(14);
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(panelColor);
        panelBackground.setStroke(1, borderColor);
        panelBackground.setCornerRadius(cornerRadius);
        panelLayout.setBackground(panelBackground);
        LinearLayout contentLayout = panelLayout;
        // Every label is detached so it can be placed in a row built for the current mode; a label
        // left attached to an old row would make addView fail.
        TextView[] labelLayout = new TextView[]{holdover, lock, grid, call, status, update, title, subtitle, detail, action};
        for (TextView v : labelLayout) {
            LotwBackupStore.detachFromParent(v);
            v.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
        LotwBackupStore.detachFromParent(topRow);
        // The twelve-view form keeps the extra labels (GPS, network) as its delegate.
        for (TextView v : (TextView[]) panel.delegate) {
            LotwBackupStore.detachFromParent(v);
        }
        boolean combineCompactDetails = mode == 7;
        topRow.setBaselineAligned(false);
        TextView[] detailLabels = {title, subtitle, detail, action};
        int[] detailLabelIcon = {R.drawable.ic_frequency, R.drawable.ic_offset, R.drawable.ic_tx_window, 0};
        // Inside the top row, the last label has width 0 and weight 1, so it fills the remaining
        // width and may wrap to two lines. The other three keep their content width with a 48 dp
        // minimum. End padding is 10 dp on large screens, except for index 2 and in mode 7, where
        // it is 4 dp; on phones it is always 2 dp.
        for (int t = 0; t < detailLabels.length; t++) {
            TextView label = detailLabels[t];
            // Assumes each label already carries LinearLayout parameters; the cast reuses them
            // rather than creating new ones.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) label.getLayoutParams();
            params.width = t == detailLabels.length - 1 ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
            label.setMinWidth(layoutHelper.dp(48));
            params.weight = t == detailLabels.length - 1 ? 1f : 0f;
            label.setLayoutParams(params);
            label.setPadding(layoutHelper.dp(2), 0, layoutHelper.dp(layoutHelper.isLargeScreen() ? (combineCompactDetails || t == 2 ? 4 : 10) : 2), 0);
            label.setCompoundDrawablesRelativeWithIntrinsicBounds(detailLabelIcon[t], 0, 0, 0);
            label.setCompoundDrawablePadding(layoutHelper.dp(layoutHelper.isLargeScreen() && !combineCompactDetails && t != 2 ? 4 : 2));
            if (t == detailLabels.length - 1) {
                label.setSingleLine(false);
                label.setMaxLines(2);
            }
            // Index 2 (detail) loses ellipsizing, so its text is shown whole instead of being cut
            // with dots.
            if (t == 2) {
                label.setTextSize(combineCompactDetails ? 13f : 14f);
                label.setEllipsize(null);
                // On a phone a long reading wraps between its words rather than squeezing the
                // activity chip beside it until its word breaks.
                if (!largeScreen) {
                    label.setSingleLine(false);
                    label.setMaxLines(2);
                    label.setMaxWidth(layoutHelper.dp(140));
                }
            }
        }
        // The top row is refilled in a fixed order, and the last label added is the one weighted
        // to fill the width.
        topRow.removeAllViews();
        topRow.addView(title);
        topRow.addView(subtitle);
        topRow.addView(detail);
        topRow.addView(action);
        // The meter text opens the TX meter dialog (Tune, Auto Tune and the SWR sweep).
        detail.setOnClickListener(new TuneActionListener(activity.panels.txMeterDialog, 0));
        // Menu action 0 on this controller, passed to ClickAction with 22 as its first argument.
        ActionListener menuAction = new ActionListener(this, 0);
        Button menuButton = new Button(activity);
        menuButton.setId(R.id.main_menu_button);
        menuButton.setText(R.string.workspace_help);
        menuButton.setGravity(Gravity.CENTER);
        menuButton.setCompoundDrawableTintList(ColorStateList.valueOf(colors.primaryText));
        menuButton.setContentDescription(activity.getString(R.string.workspace_help));
        menuButton.setAllCaps(false);
        // The minimum height is 48 dp converted to pixels through the display density.
        menuButton.setMinHeight(Math.round(activity.getResources().getDisplayMetrics().density * 48));
        menuButton.setSingleLine(true);
        menuButton.setOnClickListener(new ClickAction(22, menuAction));
        float density = activity.getResources().getDisplayMetrics().density;
        new ThemedWidgetStyler(colors, density).styleButton(menuButton, 2);
        // Text size and padding are set after styleButton, so these are the values the button ends
        // with.
        menuButton.setTextSize(12);
        int menuPad = Math.round(4 * activity.getResources().getDisplayMetrics().density);
        menuButton.setPadding(menuPad, 0, menuPad, 0);
        // Each case fills the card with rows built by the layout helper. Case 0 stacks four rows,
        // cases 1 and 3 three rows, cases 2 and default two rows, and case 6 a single row.
        switch (AndroidUiDispatch.zeroBasedIndex(mode)) {
            case 0: {
                LinearLayout upper = layoutHelper.createRow(0);
                upper.addView(holdover, layoutHelper.weightParams(1f));
                upper.addView(lock, layoutHelper.weightParams(1f));
                upper.addView(grid, layoutHelper.weightParams(1f));
                upper.addView(menuButton, layoutHelper.widthParams(48));
                contentLayout.addView(upper);
                LinearLayout middle = layoutHelper.createRow(0);
                middle.addView(call, layoutHelper.weightParams(1f));
                contentLayout.addView(middle);
                LinearLayout details = layoutHelper.createRow(0);
                details.addView(topRow, layoutHelper.weightParams(1f));
                contentLayout.addView(details);
                LinearLayout lower = layoutHelper.createRow(0);
                lower.addView(status, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        layoutHelper.dp(48)));
                lower.addView(update, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        layoutHelper.dp(48)));
                // The headline sits over the detail line in the width the grid and UTC leave, each at
                // most two lines high, so a notice reads whole and wraps only between its words while a
                // long note (a CQ's TX report) is cut rather than taking the screen.
                LinearLayout notices = new LinearLayout(context);
                notices.setOrientation(LinearLayout.VERTICAL);
                for (TextView notice : (TextView[]) panel.delegate) {
                    notice.setMaxLines(2);
                    notice.setEllipsize(TextUtils.TruncateAt.END);
                    notices.addView(notice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                lower.addView(notices, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                contentLayout.addView(lower);
                break;
            }
            case 1:
            case 3: {
                int rowOrientation = RadioOperatingController.scaleDown(2);
                LinearLayout upper = layoutHelper.createRow(rowOrientation);
                upper.addView(holdover, layoutHelper.widthParams(layoutHelper.isLargeScreen() ? 96 : 68));
                upper.addView(lock, layoutHelper.widthParams(layoutHelper.isLargeScreen() ? 104 : 78));
                upper.addView(grid, layoutHelper.widthParams(layoutHelper.isLargeScreen() ? 84 : 78));
                upper.addView(call, layoutHelper.weightParams(1f));
                upper.addView(menuButton, layoutHelper.widthParams(48));
                contentLayout.addView(upper);
                LinearLayout details = layoutHelper.createRow(rowOrientation);
                details.addView(topRow, layoutHelper.weightParams(1f));
                contentLayout.addView(details);
                LinearLayout lower = layoutHelper.createRow(rowOrientation);
                lower.addView(status, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        layoutHelper.dp(48)));
                lower.addView(update, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        layoutHelper.dp(48)));
                // The label group goes to addTextViews with a weight of 1f, so those labels share
                // the space left after the two 48 dp-high labels.
                layoutHelper.addTextViews(lower, panel, 0, 1f);
                contentLayout.addView(lower);
                break;
            }
            // The top row shares the upper row with the chips. The lower row splits its width by
            // weight: the call label gets 1.8 for every 1.15 given to the status label.
            case 2: {
                int rowOrientation = RadioOperatingController.scaleDown(3);
                LinearLayout upper = layoutHelper.createRow(rowOrientation);
                upper.addView(holdover, layoutHelper.widthParams(72));
                upper.addView(lock, layoutHelper.widthParams(layoutHelper.isLargeScreen() ? 104 : 78));
                upper.addView(grid, layoutHelper.widthParams(layoutHelper.isLargeScreen() ? 84 : 78));
                upper.addView(topRow, layoutHelper.weightParams(1f));
                upper.addView(menuButton, layoutHelper.widthParams(48));
                contentLayout.addView(upper);
                LinearLayout lower = layoutHelper.createRow(rowOrientation);
                lower.addView(call, layoutHelper.weightParams(1.8f));
                lower.addView(status, layoutHelper.weightParams(1.15f));
                lower.addView(update, layoutHelper.weightParams(0.9f));
                layoutHelper.addTextViews(lower, panel, 0, 0.7f);
                contentLayout.addView(lower);
                break;
            }
            // A single row in which everything except the top row has a fixed width. The fixed
            // widths add up to at least 724 dp (96+104+68+220+112+76+48) before the extra labels,
            // so on a 1280 dp row the top row gets about 556 dp, less the extra labels and
            // padding.
            case 6: {
                LinearLayout upper = layoutHelper.createRow(5);
                upper.addView(holdover, layoutHelper.widthParams(96));
                upper.addView(lock, layoutHelper.widthParams(104));
                upper.addView(grid, layoutHelper.widthParams(68));
                upper.addView(topRow, layoutHelper.weightParams(1f));
                upper.addView(call, layoutHelper.widthParams(220));
                upper.addView(status, layoutHelper.widthParams(112));
                upper.addView(update, layoutHelper.widthParams(76));
                layoutHelper.addTextViews(upper, panel, 48, 1f);
                upper.addView(menuButton, layoutHelper.widthParams(48));
                contentLayout.addView(upper);
                break;
            }
            // Same two-row pattern as case 2, with wider fixed chips and weights of 2.2, 1.4 and
            // 1.1 for the lower row.
            default: {
                LinearLayout upper = layoutHelper.createRow(2);
                upper.addView(holdover, layoutHelper.widthParams(96));
                upper.addView(lock, layoutHelper.widthParams(104));
                upper.addView(grid, layoutHelper.widthParams(84));
                upper.addView(topRow, layoutHelper.weightParams(1f));
                upper.addView(menuButton, layoutHelper.widthParams(48));
                contentLayout.addView(upper);
                LinearLayout lower = layoutHelper.createRow(2);
                lower.addView(call, layoutHelper.weightParams(2.2f));
                lower.addView(status, layoutHelper.weightParams(1.4f));
                lower.addView(update, layoutHelper.weightParams(1.1f));
                layoutHelper.addTextViews(lower, panel, 0, 0.75f);
                contentLayout.addView(lower);
                break;
            }
        }
        root.addView(contentLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Density sent to refreshStatus. Modes 1, 2 and 4 get 3 (activity chip on two lines), mode
        // 7 gets 2 (no program label), and modes 3, 5 and 6 get 1 (full single line).
        int holdoverDensity = (mode == 1 || mode == 4 || mode == 2) ? 3
                : mode == 7 ? 2 : 1;
        // The new slot must be in place before refreshStatus, which reads its visibility and
        // density.
        ui.holdoverPanel = new FrameSlot(root, showingHoldover, holdoverDensity);
        refreshStatus();
        return root;
    }

    /**
     * Returns at once when no audio holder exists. Otherwise it shows the rig status (UNKNOWN
     * without a session), refreshes the radio state, and submits a level read when the current USB
     * device can be read. Finally it refreshes the audio meter.
     */
    public final void readAudioLevel() {
        MainActivityBridge bridge = host;
        RuntimeServiceHub audioHolder = bridge.activity.audioLevelHolder;
        AudioLevelReader reader;
        if (audioHolder == null) {
            reader = null;
            return;
        } else {
            reader = (AudioLevelReader) audioHolder.component;
        }
        MainActivityBridge readerBridge = (MainActivityBridge) reader.bridge;
        MainActivity readerActivity = readerBridge.activity;
        RadioSession session = ((RadioDeviceController) reader.deviceController).currentSession();
        ((RigModelIndicator) reader.rigIndicator).show(session == null ? RigModel.UNKNOWN : session.currentStatus());
        readerBridge.refreshRadioState();
        UsbDevice device = ((ActivityBinding) readerActivity.components.radioService).currentUsbDevice();
        // Submission returns false when the task scope no longer accepts work; that case is only
        // logged, and the meter refresh below still runs.
        if (reader.canRead(device)
                && !((ScopedTasks) reader.tasks).submit(new RadioTask(16, reader, device), "radio-audio-level-read")) {
            ((ActivityBinding) readerActivity.components.radioService).logWarning("RX audio level read skipped: app is stopping.");
        }
        bridge.getAudioMeter().refresh();
    }

    /**
     * Writes the current radio, band, mode, activity, frequency, offset, window and meter state
     * into the status labels. It also sets sizes, colours and spoken descriptions for them.
     */
    public final void refreshStatus() {
        MainActivity activity = host.activity;
        MainViewHolder ui = activity.views;
        // Without a top row the card has not been built, so there is nothing to update.
        if (ui.topRow == null) {
            return;
        }
        if (ui.powerPanel == null) {
            // Built once and reused; it links the theme to the cached status panel from
            // getStatusPanel.
            ui.powerPanel = new QsoLogStore(activity, ui.colorPalette, getStatusPanel());
        }
        Activation qso = host.getQsoRecord();
        FrameSlot slot = activity.views.holdoverPanel;
        boolean showingHoldover = slot.visible;
        int density = slot.index;
        boolean radioReady = ((ClockHost) activity.components.txService).isRadioReady();
        CalibrationController calibration = activity.calibration;
        // Calibration counts as running only for the current session and only while its state is
        // not 1.
        // The radio session's committed sequence is the id a calibration is started under.
        RadioSession radio = activity.radioSession;
        // Example: a calibration started under sequence 5 no longer counts once the session's
        // sequence moves to 6, so readiness falls back to setup.
        boolean calibrationRunning = radio != null && calibration.sessionId == radio.getLastTime()
                && calibration.state != 1;
        Band band = host.getCurrentBand();
        FtMode mode = host.getCurrentMode();
        FtModeController rxController = host.activity.ftModeController;
        boolean cwReceiving = rxController != null && rxController.cwReceiveActive;
        String activationProgress;
        if (qso.isActive()) {
            activationProgress = ((ActivityBinding) host.activity.components.activityService).activationTracker().progressText();
        } else {
            activationProgress = "";
        }
        // With no session the frequency is 0, and it is shown below as "--.---".
        long frequencyHz = radio == null ? 0L : radio.frequency;
        int txOffset = getTxOffset();
        OperatorId txWindow;
        if (host.isRigBusy()) {
            // While the rig is busy, the window is that of the transmission it is committed to.
            PreparedQso inFlight = activity.txCoordinator.slot.getValue();
            // When nothing is committed the window is null and the window label is left blank.
            txWindow = inFlight == null ? null : inFlight.slot;
        } else {
            txWindow = ((ActivityBinding) activity.components.radioService).currentTxWindow();
        }
        boolean swrLockVisible = ((ClockHost) host.activity.components.txService).isSwrLocked();
        PowerSwrMonitor meterStream = activity.powerSwrMonitor;
        RadioStatus streamStatus = meterStream == null ? RadioStatus.empty()
                : meterStream.snapshot;
        boolean streamed = streamStatus.measured;
        boolean live = streamStatus.live;
        String power = streamStatus.power;
        String swr = streamStatus.swr;
        int meterState = streamStatus.level;
        MainActivity meterActivity = ((ClockHost) host.activity.components.txService).activity;
        ThemeColors meterColors = meterActivity.views.colorPalette;
        // A raw level of 0 is treated as 4 before indexing. Index 0 is shown in the success
        // colour, 1 in warning, 2 in danger, and any other value in secondary text.
        int meterIndex = AndroidUiDispatch.zeroBasedIndex(meterState == 0 ? 4 : meterState);
        int meterColor = meterIndex == 0 ? meterColors.success
                : meterIndex == 1 ? meterColors.warning
                : meterIndex == 2 ? meterColors.danger : meterColors.secondaryText;
        QsoLogStore powerPanel = activity.views.powerPanel;
        Context cx = (Context) powerPanel.host;
        // A ready radio wins over a running calibration, so calibration can only show while the
        // radio is not ready.
        int readiness = radioReady ? 3
                : calibrationRunning ? 2 : 1;
        // While the holdover slot is visible the label always reads "Radio", but it still takes
        // the readiness colour and description.
        String holdoverState = showingHoldover ? "Radio"
                : readiness == 3 ? "Ready"
                : readiness == 2 ? "Level" : "Setup";
        String bandChip = cx.getString(R.string.selector_value, band == null ? "--" : band.label);
        String bandSummary = "Band " + (band == null ? "not selected" : band.label)
                + ". Tap to select band.";
        String uiModeName = cwReceiving ? "CW RX" : mode.label;
        String modeChip = cx.getString(R.string.selector_value, uiModeName);
        String modeSummary = "Mode " + uiModeName + ". Tap to select mode.";
        var activityProgram = ActivationPrograms.findByKey(qso.program);
        int iconRes = Clock.iconFor(activityProgram);
        // The program's icon is used only while an activation is active and the icon lookup gives
        // a non-zero resource; otherwise the normal-activity icon is used.
        boolean hasProgramIcon = qso.isActive() && iconRes != 0;
        if (!hasProgramIcon) {
            iconRes = R.drawable.ic_activity_normal;
        }
        // The status QsoLogStore keeps its theme in op and its status source in init.
        ThemeColors chipTheme = (ThemeColors) powerPanel.op;
        int activityChipTint = qso.isActive()
                ? chipTheme.successColor : chipTheme.textColor;
        String iconBadge = "";
        String activityChip;
        if (!qso.isActive()) {
            activityChip = "Normal";
        } else {
            // Uses the first reference whose program matches the active one, falling back to the
            // default reference when none matches.
            String ref = qso.defaultReference;
            for (ActivationReference r : (List<ActivationReference>) qso.references) {
                if (qso.program.equals(r.program)) {
                    ref = r.reference;
                    break;
                }
            }
            int extra = 0;
            for (ActivationReference r : (List<ActivationReference>) qso.references) {
                if (qso.program.equals(r.program)) {
                    extra++;
                }
            }
            // Counts matching references beyond the first. For example, three matches give extra =
            // 2 and a badge, while one or zero matches give no badge.
            extra = Math.max(0, extra - 1);
            if (extra > 0) {
                iconBadge = RadioUtil.concatWithInt(extra, " +");
            }
            String progress = activationProgress == null
                    ? "" : activationProgress.trim();
            // A density of 0 is treated as 1. At density 3 the badge moves to the second line
            // ahead of the progress. Otherwise everything is one line joined by a middle dot, and
            // densities other than 2 also start with the program label, e.g. "X · R1 · 3/10".
            int resolvedDensity = density == 0 ? 1 : density;
            if (resolvedDensity == 3) {
                if (!iconBadge.isEmpty()) {
                    progress = iconBadge.trim() + (progress.isEmpty() ? "" : " \u00b7 " + progress);
                }
                activityChip = ref + (progress.isEmpty() ? "" : "\n" + progress);
            } else {
                activityChip = ref + iconBadge + (progress.isEmpty() ? "" : " \u00b7 " + progress);
                if (resolvedDensity != 2) {
                    activityChip = (activityProgram == null
                            ? qso.program.label : activityProgram.label) + " \u00b7 " + activityChip;
                }
            }
        }
        activityChip = cx.getString(R.string.selector_value, activityChip);
        String activitySummary = "Operating activity " + (qso.isActive() ? qso.summary() : "Normal");
        // Progress is added to the spoken summary only when it is non-empty, so an inactive
        // activity reads simply as Normal.
        if (qso.isActive() && !activationProgress.isEmpty()) {
            activitySummary += ". Activation progress " + activationProgress;
        }
        activitySummary += ". Tap to select activity.";
        String frequency;
        if (frequencyHz <= 0) {
            frequency = "--.---";
        } else {
            // Formats megahertz in the user's format locale with no grouping and 3 to 6 decimals.
            // For example, 14074000 Hz gives 14.074, 7074500 Hz gives 7.0745, and some locales use
            // a comma as the decimal mark.
            NumberFormat frequencyFormat = NumberFormat.getNumberInstance(Locale.getDefault(Locale.Category.FORMAT));
            frequencyFormat.setGroupingUsed(false);
            frequencyFormat.setMinimumFractionDigits(3);
            frequencyFormat.setMaximumFractionDigits(6);
            frequency = frequencyFormat.format(frequencyHz / 1E06);
        }
        String offset = String.valueOf(txOffset);
        String window = txWindow == null ? "" : txWindow.label;
        // Targets: owner gets the readiness word, lock the band chip, holdoverText the mode chip,
        // gridText the frequency, status the offset, call the window, and meterText the meter
        // reading.
        LogbookView holder = (LogbookView) powerPanel.init;
        TextView holdoverText = (TextView) holder.helper;
        TextView lock = (TextView) holder.presenter;
        TextView gridText = (TextView) holder.root;
        TextView call = (TextView) holder.buttonPool;
        TextView status = (TextView) holder.summary;
        TextView owner = (TextView) holder.owner;
        ThemeColors p = holder.theme;
        TextView meterText = (TextView) holder.buttons;
        Context c = (Context) holder.host;
        TextView activityText = (TextView) holder.controller;
        int readinessColor = readiness == 3 ? p.success
                : readiness == 2 ? p.warning : p.danger;
        String readinessDescription = readiness == 3 ? "Radio ready"
                : readiness == 2
                ? "Radio receive audio level is being calibrated"
                : "Radio setup required";
        owner.setText(holdoverState);
        owner.setTextSize(showingHoldover ? 14f : 17f);
        owner.setTextColor(readinessColor);
        owner.setCompoundDrawableTintList(ColorStateList.valueOf(readinessColor));
        owner.setContentDescription(readinessDescription + ". Tap for radio setup.");
        lock.setText(bandChip);
        lock.setTextSize(showingHoldover ? 14f : 17f);
        lock.setContentDescription(bandSummary);
        holdoverText.setText(modeChip);
        holdoverText.setTextSize(showingHoldover ? 14f : 17f);
        holdoverText.setContentDescription(modeSummary);
        boolean stackedActivity = density == 3;
        activityText.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        activityText.setCompoundDrawableTintList(ColorStateList.valueOf(activityChipTint));
        activityText.setTextColor(activityChipTint);
        activityText.setText(activityChip);
        activityText.setSingleLine(!stackedActivity);
        activityText.setMaxLines(stackedActivity ? 2 : 1);
        activityText.setEllipsize(null);
        float activityTextSize = stackedActivity ? 12f
                : showingHoldover ? 14f : 17f;
        activityText.setTextSize(activityTextSize);
        var activityDrawables = activityText.getCompoundDrawablesRelative();
        var activityIcon = activityDrawables[0];
        // For a stacked chip the icon is bounded to 16 dp and set again through the non-intrinsic
        // setter, which keeps those bounds. Otherwise the intrinsic-size icon set above stays,
        // with 3 dp padding.
        if (activityIcon != null && stackedActivity) {
            int iconSize = Math.round(16 * c.getResources().getDisplayMetrics().density);
            activityIcon.setBounds(0, 0, iconSize, iconSize);
            activityText.setCompoundDrawablesRelative(activityIcon, null, null, null);
            activityText.setCompoundDrawablePadding(Math.round(2 * c.getResources().getDisplayMetrics().density));
        } else {
            activityText.setCompoundDrawablePadding(Math.round(3 * c.getResources().getDisplayMetrics().density));
        }
        activityText.setContentDescription(activitySummary);
        float smallSize = showingHoldover ? 13f : 17f;
        gridText.setText(frequency);
        gridText.setTextSize(smallSize);
        gridText.setTextColor(p.primaryText);
        gridText.setContentDescription(c.getString(R.string.operating_frequency_description,
                frequency));
        status.setText(offset);
        status.setTextSize(smallSize);
        status.setTextColor(p.primaryText);
        status.setContentDescription(c.getString(R.string.operating_offset_description, offset));
        call.setText(window);
        call.setTextSize(smallSize);
        call.setTextColor(p.primaryText);
        call.setContentDescription(c.getString(R.string.operating_window_description, window));
        // An SWR lock overrides any measurement. Next comes a streamed reading, and without either
        // the meter shows dashes in the secondary colour.
        if (swrLockVisible) {
            meterText.setText(R.string.status_swr_locked);
            meterText.setTextColor(p.danger);
            meterText.setContentDescription(c.getString(
                    R.string.operating_swr_locked_description));
            meterText.setVisibility(View.VISIBLE);
        } else if (streamed) {
            // A reading that is not live is shown as the last TX power. Its "PWR " prefix is cut
            // off, so "PWR 5W" becomes "5W" inside that string.
            String measuredPower = !live && power.startsWith("PWR ")
                    ? c.getString(R.string.status_last_tx_power, power.substring(4)) : power;
            meterText.setText(c.getString(R.string.status_tx_meter, measuredPower, swr));
            meterText.setTextColor(meterColor);
            String measuredDescription = c.getString(R.string.operating_power_description,
                    power.startsWith("PWR ") ? power.substring(4) : power,
                    swr.startsWith("SWR ") ? swr.substring(4) : swr);
            if (!live) {
                measuredDescription = c.getString(R.string.operating_last_tx_description,
                        measuredDescription);
            }
            meterText.setContentDescription(measuredDescription);
            meterText.setVisibility(View.VISIBLE);
        } else {
            meterText.setText(c.getString(R.string.status_tx_meter, "PWR —", "SWR —"));
            meterText.setTextColor(p.secondaryText);
            meterText.setContentDescription(c.getString(
                    R.string.operating_meter_unmeasured_description));
            meterText.setVisibility(View.VISIBLE);
        }
        // The meter text uses 15 sp when the holdover slot is hidden and 12 sp when it is shown.
        // Its visibility is set to visible in every branch above.
        meterText.setTextSize(!showingHoldover ? 15f : 12f);
        host.activity.statusBar.refresh();
    }

    /**
     * Resets the native receive history, then clears the stored signal entries while holding the
     * history's monitor. The reason is written to the log file.
     */
    public final void resetDecodeHistory(String reason) {
        NativeDecoder.resetReceiveHistory();
        MainActivityBridge bridge = host;
        DecodeHistory history = bridge.activity.decodeStore.signalHistory;
        synchronized (history) {
            history.entries.clear();
        }
        bridge.logInfoToFile("RX decode signal history reset: " + reason);
    }

    public final int getTxOffset() { return host.activity.txOffsetController.currentTxOffset(); }
    /**
     * Stops any spot session first. The offset is clamped to 200 Hz at the low end and to 3000 Hz
     * minus a margin at the high end; the margin is 90 for FT4 and 50 otherwise. For example, an
     * FT4 request of 3000 becomes 2910, and a request of 100 becomes 200.
     */
    public final void setTxOffset(int hz) {
        if (host.getSpotSession() != null) {
            host.getSpotSession().stop();
        }
        ClockHost clockHost = host.activity.txOffsetController;
        int mode = ((ActivityBinding) ((MainActivityBridge) clockHost.bridge).activity.components.radioService).currentMode() == FtMode.FT4 ? 90 : 50;
        int next = Math.max(200, Math.min(3000 - mode, hz));
        boolean[] deferred = {false};
        // The change is deferred if the locked run is refused. The task also receives the flag
        // array, so it can mark the change deferred itself.
        if (!clockHost.activity.sessionAdapter.tryRunLocked(new TxOffsetTask(clockHost, deferred, next, 0))) {
            deferred[0] = true;
        }
        if (deferred[0]) {
            SyncList pending = ((StatusCoordinator) host.activity.controllers.status).pendingOffsets;
            // The queue is cleared before the new entry is added, so only the latest requested
            // offset waits for the next transmit.
            synchronized (pending) {
                pending.items.clear();
                pending.items.add(new PhaseInfo(1, next, false));
            }
            Toast.makeText(((MainActivityBridge) clockHost.bridge).activity, "TX offset " + next + " Hz queued for the next transmit.", Toast.LENGTH_SHORT).show();
            ((ActivityBinding) ((MainActivityBridge) clockHost.bridge).activity.components.radioService).postStatus("TX offset " + next + " Hz queued; the active transmission remains unchanged.");
            ((MainActivityBridge) clockHost.bridge).logByKind("TX offset deferred during PTT commitment or RF: offset=" + next + "Hz");
        } else {
            // These messages read the offset back from the controller, so they show the value
            // actually in effect rather than the requested one.
            Toast.makeText(((MainActivityBridge) clockHost.bridge).activity, "TX offset " + clockHost.currentTxOffset() + " Hz", Toast.LENGTH_SHORT).show();
            ((ActivityBinding) ((MainActivityBridge) clockHost.bridge).activity.components.radioService).postStatus("TX offset locked: " + clockHost.currentTxOffset() + " Hz");
            // The waterfall's TX marker and the offset editor show the offset now in effect.
            host.updateTxPowerControl(clockHost.currentTxOffset(), isRadioEnabled());
        }
    }

    /**
     * When a workspace page layer exists, it switches to the radio page and returns without
     * touching the TX lock or reading the audio level. Otherwise it clears the TX lock, reads the
     * audio level, and shows the setup panel in a dialog whose action is menu action 1.
     */
    public final void openRadioSetup() {
        MainActivity activity = host.activity;
        WorkspaceController mapLayer = activity.views.mapLayer;
        if (mapLayer != null) {
            mapLayer.switchTo(PageType.RADIO);
            return;
        }
        ((RuntimeServiceHub) activity.components.controlService).applyTxLock(false);
        readAudioLevel();
        MainViewHolder ui = activity.views;
        DialogManager statusPanel = ui.statusPanel;
        RadioSetupPanel notifier = ui.notifier;
        statusPanel.showDialogWithLayout(
                "Radio setup", null,
                notifier.rootLayout,
                new ActionListener(this, 1), null, true, false, notifier.buttonStyler);
    }

    /**
     * Delegates to the session panel's button styling with the given level.
     */
    public final void styleButton(Button button, int level) {
        host.activity.views.sessionPanel.styleButton(button, level);
    }

    /** Whether the TX offset is locked (DiagnosticsReport2 prints "locked" / "follows target"). */
    // The TX offset lock, as the settings hub keeps it (tx_offset_locked).
    public final boolean isRadioEnabled() { return host.activity.settings.isTxOffsetLocked(); }

    /** The main panel runs while the receive loop is active. */
    public final boolean isRunning() { return host.activity.receiveActive; }

    /** The grid counts as GPS-sourced only once GPS is chosen and a grid has been stored. */
    public final boolean hasGpsGrid() {
        ClockSettings clock = host.activity.clockHolder.clock;
        return clock.usesGps() && clock.hasGrid();
    }

    /** Asks for the window insets again, so the root's inset listeners pad the new layout. */
    public final void applyInsets() {
        View root = host.activity.views.root;
        if (root != null) {
            root.requestApplyInsets();
        }
    }
}
