/*
 * Builds the main activity's workspace pages and runs the cleanup tied to each page type.
 * createPage assembles a page from panels kept in the activity's view holder, and onSectionChanged
 * tears page state down. tryNavigate gates a page change: when the station page is dirty and its
 * controls differ from the last saved values, it hands off to applyChanges; otherwise it cleans up
 * and reports READY at once. saveCount rises with each station build and each cleanup, and the
 * station save button keeps the value it saw at build time. updateFeedback colours and fills the
 * station page's feedback text.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * One class with two shapes. The first constructor holds an Activity, ThemeColors and
 * AppSupport and builds the workspace pages; the second is a snapshot of the active QSO
 * session (its profile, start, flags, closeout draft and pending note), taken before a selection
 * so a failed one can be rolled back, and saved with the operating state. Each method belongs to
 * one shape.
 */
public final class WorkspacePage {
    /**
     * These are held as Object and cast at each use: host to Activity, theme to ThemeColors, and
     * section to AppSupport. In AppSupport, primary is cast to MainActivity and secondary to
     * DiagnosticMenu.
     */
    public final Object host;
    public final Object theme;
    public final Object section;
    public boolean feedbackShown;
    /**
     * Incremented by every onSectionChanged call and every station-page build. The station save
     * listener gets the value current at build time, so any later bump marks that page as
     * outdated.
     */
    public long saveCount;
    /**
     * Set when the station page is built. tryNavigate compares the settings only while it is set,
     * and clears it on the path that completes the page change without applying.
     */
    public boolean dirty;
    /**
     * True once createPage has built the radio page; cleared by onSectionChanged for RADIO.
     */
    public boolean radioOpen;
    // Set when the workspace has closed the page and released its surfaces; releaseCount counts
    // the releases.
    public boolean closed;
    public long releaseCount;
    /**
     * The station page's feedback TextView, replaced on every station build. It stays null until
     * the first build, and until then updateFeedback returns without doing anything.
     */
    public Object feedbackView;
    // The QSO-session snapshot shape; null or zero in the page shape.
    public final OperatorProfile profile;
    public final long startTime;
    public final boolean allowed;
    public final boolean closeout;
    public final String draft;
    public final ReceiveWindowHistory window;
    public final boolean suppressed;


    /**
     * Page shape: the snapshot fields get neutral values, and draft is "" rather than null, the
     * same as the other constructor gives for a null draft.
     */
    public WorkspacePage(Activity host, ThemeColors theme, AppSupport section) {
        this.host = host;
        this.theme = theme;
        this.section = section;
        this.profile = null;
        this.startTime = 0L;
        this.allowed = false;
        this.closeout = false;
        this.draft = "";
        this.window = null;
        this.suppressed = false;
    }

    /**
     * Snapshot shape: the session's profile, its start time, whether the contact is allowed, the
     * closeout flag with its draft ("" for null), the pending note (null when stale) and whether
     * replies are suppressed.
     */
    public WorkspacePage(OperatorProfile profile, long startTime, boolean allowed, boolean closeout, String draft,
            ReceiveWindowHistory window, boolean suppressed) {
        this.host = null;
        this.theme = null;
        this.section = null;
        this.profile = profile;
        this.startTime = startTime;
        this.allowed = allowed;
        this.closeout = closeout;
        // A null draft is stored as "", so readers of draft never see null.
        this.draft = draft == null ? "" : draft;
        this.window = window;
        this.suppressed = suppressed;
    }

    /**
     * Runs the cleanup tied to the given page type, after the settings snapshot is dropped and
     * saveCount is bumped. Several types can share one step, and STATION and LOGBOOK share the
     * diagnostic-menu close.
     */
    public void onSectionChanged(PageType section) {
        // Bumping saveCount here makes the generation captured by an already-built station page
        // stale, so its save listener no longer matches.
        saveCount++;
        AppSupport holder = (AppSupport) this.section;
        MainActivity activity = (MainActivity) holder.primary;
        StationSetupPanel settingsPanel = activity.views.mapController;
        // The save-sequence bump and the dropped snapshot make later comparisons treat the station
        // settings as unchanged. With lastValues null, tryNavigate skips applying and
        // updateFeedback reports success.
        settingsPanel.saveSequence++;
        settingsPanel.lastValues = null;
        MainActivityBridge bridge;
        // radioOpen is cleared before the operating controller is released and the operating view
        // is refreshed through the UI binding's bridge.
        if (section == PageType.RADIO) {
            radioOpen = false;
            bridge = ((ActivityBinding) activity.controllers.ui).bridge;
            bridge.activity.operatingController.releaseOperating();
            bridge.refreshOperatingView();
        }

        if (section == PageType.WATERFALL) {
            activity.views.pickerSet.refreshLayout();
        }

        if (section == PageType.SPOTS) {
            activity.views.meterModel.dismissAll();
        }

        // HF_CONDITIONS uses the same spots controller that createPage loads with a pending panel,
        // a dismiss action and a scheduled refresh, so it is cleared by the same dismissAll as
        // SPOTS.
        if (section == PageType.HF_CONDITIONS) {
            activity.views.meterModel.dismissAll();
        }
        // The logbook view is disposed here, and createPage disposes it again before rebuilding,
        // so a stale logbook is not reused.
        if (section == PageType.LOGBOOK) {
            activity.views.gridLabels.dispose();
        }

        // The finally block clears the clock panel's attachedLayout even when closing the
        // diagnostic menu throws; the station build also clears it before building the clock
        // panel.
        if (section == PageType.LOGBOOK || section == PageType.STATION) {
            MainViewHolder views = activity.views;
            try {
                ((DiagnosticMenu) holder.secondary).close();
            } finally {
                views.timeAuthorityLabel.attachedLayout = null;
            }
        }

        // The action panel is disposed here, and createPage disposes it again before giving it a
        // new holder frame.
        if (section == PageType.ACTIVATION) {
            activity.qsoActionPanel.dispose();
        }
    }

    /**
     * Returns a vertical LinearLayout with 12 dp of padding on every side, used by the station
     * page for its grouped sections.
     */
    public LinearLayout newPaddedLayout() {
        Activity activity = (Activity) host;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The dp value is rounded to whole pixels: at density 2.0 this is 24 px, and at 2.625 it
        // is 31.5, which rounds to 32 px.
        int px = Math.round(activity.getResources().getDisplayMetrics().density * 12.0F);
        layout.setPadding(px, px, px, px);
        return layout;
    }

    /**
     * Snapshot shape. Busy only when a QSO was under way: status neither IDLE nor COMPLETE and the
     * other station's call (thirdLine) non-empty.
     */
    public boolean isBusy() {
        OperatorProfile saveSession = profile;
        // A null profile, as in the page shape, makes this false before the status is read.
        return saveSession != null && saveSession.status != QsoState.IDLE && saveSession.status != QsoState.COMPLETE && !saveSession.thirdLine.isEmpty();
    }

    /**
     * Leaves the current page toward section and reports through onResult. The page change either
     * waits on an asynchronous apply or completes immediately with READY.
     */
    public void tryNavigate(PageType section, Consumer onResult) {
        MainActivity activity = (MainActivity) ((AppSupport) this.section).primary;
        // The comparison against the stored settings happens only while the station page is marked
        // dirty; otherwise the page change goes straight through.
        if (dirty) {
            StationSetupPanel settingsPanel = activity.views.mapController;
            // Unsaved station settings are applied before the page is left
            if (settingsPanel.lastValues != null && !settingsPanel.lastValues.equals(settingsPanel.collectControlValues())) {
                // This returns without calling onResult itself. onResult and the target section
                // travel with ResultHandler into applyChanges, and dirty stays set on this path.
                settingsPanel.applyChanges(new ResultHandler(this, onResult, section, 15), new AlwaysTrueSupplier(1));
                return;
            }
        }
        // Reached when nothing is dirty, when lastValues is null, or when the controls equal
        // lastValues. dirty is cleared, the cleanup runs, and READY is delivered synchronously.
        dirty = false;
        onSectionChanged(section);
        onResult.accept(SaveState.READY);
    }

    /**
     * Builds a fresh view for the page type. OPERATE yields null, and the callers must accept that.
     */
    public View createPage(PageType pageType) {
        AppSupport activityHolder = (AppSupport) section;
        MainActivity mainActivity = (MainActivity) activityHolder.primary;
        // Each case builds new views but reuses long-lived controllers and panels from the
        // activity. Several cases first dispose or dismiss what those controllers showed before.
        return switch (pageType) {
            case OPERATE -> null;
            // The spots controller fills a plain vertical layout. The wrapper is tagged and given
            // the window background, and the content gets height 0 with weight 1 so it takes all
            // the wrapper's height.
            case SPOTS -> {
                MainViewHolder views = mainActivity.views;
                ThemeColors colors = views.colorPalette;
                SpotsController spotsController = views.meterModel;
                Activity spotsActivity = spotsController.activity;
                LinearLayout content = new LinearLayout(spotsActivity);
                content.setOrientation(LinearLayout.VERTICAL);
                spotsController.buildContent(content);
                LinearLayout wrapper = new LinearLayout(mainActivity);
                wrapper.setTag("spots-workspace");
                wrapper.setOrientation(LinearLayout.VERTICAL);
                wrapper.setBackgroundColor(colors.windowBackground);
                // A zero height with weight 1 makes the content fill the wrapper instead of
                // wrapping its children.
                wrapper.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
                yield wrapper;
            }

            case HF_CONDITIONS -> {
                SpotsController spotsController = mainActivity.views.meterModel;
                // Dismissing first clears whatever the controller was showing before this page's
                // panel, refresh and dismiss action are installed on it.
                spotsController.dismissAll();
                ActivityBinding dispatcher = spotsController.host;
                MainActivityBridge mainActivityBridge = dispatcher.bridge;
                Band band = dispatcher.currentBand();
                FtMode ftMode = mainActivityBridge.getCurrentMode();
                GpsLocation position = mainActivityBridge.activity.clockHolder.clock.clockPrefs.getGpsLocation();
                // With no stored GPS location, the space-weather panel gets a null location.
                GeoPoint location = position == null ? null : new GeoPoint(position.latitude, position.longitude);
                mainActivityBridge.getCapabilities();
                SpaceWeatherPanel spaceWeatherPanel = new SpaceWeatherPanel(spotsController, band, ftMode, location);
                spotsController.pendingPanel = spaceWeatherPanel;
                Activity spotsActivity = spotsController.activity;
                ScrollView scrollView = new ScrollView(spotsActivity);
                scrollView.setFillViewport(true);
                scrollView.addView(spaceWeatherPanel);
                // The refresh task, and a dismiss action holding both the panel and that task, are
                // stored on the spots controller. onSectionChanged for HF_CONDITIONS or SPOTS then
                // reaches them through dismissAll.
                ScheduledRefresh refresh = new ScheduledRefresh(5, spotsController, spaceWeatherPanel);
                spotsController.dismissAction = new OperatorTaskRunnable(spotsController, spaceWeatherPanel, refresh, 29);
                spotsController.scheduledRefresh = refresh;
                spotsController.requestSpots();
                spotsController.updateSpotsPanel();
                // Spots are requested and the panel is updated immediately. The first scheduled
                // refresh is posted after 60000 ms, one minute, and only when autoRefresh is on.
                if (spotsController.autoRefresh) {
                    spotsController.scheduler.postDelayed(refresh, 60000L);
                }

                yield scrollView;
            }

            // Builds an antenna form (height field, type spinner and apply button), then moves
            // views already owned by the radio setup panel into three sections: connection, audio
            // and antenna.
            case RADIO -> {
                ActivityServices activation = mainActivity.services;
                MainViewHolder views = mainActivity.views;
                ((MainPanelController) activation.owner).readAudioLevel();
                RadioSetupPanel panel = views.radioWorkspace;
                DialogPollRunnable antennaToolsAction = new DialogPollRunnable(mainActivity.panels.txMeterDialog, 0);
                SpotsController spotsController = views.meterModel;
                Activity activity1 = spotsController.activity;
                ThemeColors colors = spotsController.settings;
                RadioOperatingController preferencesStore = spotsController.preferencesStore;
                MeasurementSystem distanceUnit = spotsController.host.bridge.getCapabilities();
                DispatchTask5 distanceCallback = new DispatchTask5(1, spotsController);
                RadioDeviceController deviceController = new RadioDeviceController(activity1, colors, preferencesStore, distanceUnit, distanceCallback);
                LinearLayout layout = new LinearLayout(activity1);
                layout.setOrientation(LinearLayout.VERTICAL);
                float density = activity1.getResources().getDisplayMetrics().density;
                ThemedWidgetStyler styler = new ThemedWidgetStyler(colors, density);
                int color = colors.primaryText;
                LinearLayout labelRow = new LinearLayout(activity1);
                TextView heightLabel = new TextView(activity1);
                // The label, hint and content description all follow the measurement system:
                // METRIC gives meters, and any other value gives feet.
                heightLabel.setText(distanceUnit == MeasurementSystem.METRIC ? R.string.workspace_antenna_height_m : R.string.workspace_antenna_height_ft);
                heightLabel.setTextColor(color);
                int labelWidth = deviceController.dpToPx(110);
                labelRow.addView(heightLabel, new LinearLayout.LayoutParams(labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView typeLabel = new TextView(activity1);
                typeLabel.setText(R.string.workspace_antenna_type);
                typeLabel.setTextColor(color);
                labelRow.addView(typeLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                layout.addView(labelRow);
                LinearLayout row2 = new LinearLayout(activity1);
                EditText heightField = new EditText(activity1);
                // The device controller keeps the height field in controller and the spinner in
                // qsoController. The styling calls that follow read the field back through
                // controller.
                deviceController.controller = heightField;
                heightField.setId(R.id.spots_antenna_height);
                float fieldDensity = activity1.getResources().getDisplayMetrics().density;
                (new ThemedWidgetStyler(colors, fieldDensity)).styleEditText((EditText) deviceController.controller);
                ((EditText) deviceController.controller).setSingleLine(true);
                ((EditText) deviceController.controller).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                ((EditText) deviceController.controller).setHint(distanceUnit == MeasurementSystem.METRIC ? "Height m" : "Height ft");
                ((EditText) deviceController.controller).setContentDescription(distanceUnit == MeasurementSystem.METRIC ? "Antenna height above ground in meters" : "Antenna height above ground in feet");
                Spinner typeSpinner = new Spinner(activity1);
                deviceController.qsoController = typeSpinner;
                typeSpinner.setId(R.id.spots_antenna_configuration);
                List<String> mergedValues = new ArrayList<>();
                // Types 1 to 4 map to the four antenna names, added in the order the sequence
                // yields them, so spinner positions follow that order.
                for (int type : CodeUtils.copySequencePrefix(4)) {
                    String entryValue = switch (type) {
                        case 1 -> "Horizontal wire / dipole";
                        case 2 -> "Vertical / monopole";
                        case 3 -> "Directional / beam";
                        case 4 -> "Other / unknown";
                        // Any other type value ends in a NullPointerException, because throw null
                        // throws one.
                        default -> throw null;
                    };
                    mergedValues.add(entryValue);
                }

                ((Spinner) deviceController.qsoController).setAdapter(new ArrayAdapter(activity1, android.R.layout.simple_spinner_dropdown_item, mergedValues));
                styler.styleSpinner((Spinner) deviceController.qsoController);
                // The height field is 104 by 48 dp with a 6 dp end margin, and the spinner is 48
                // dp high and takes the rest of the row through weight 1.
                int fieldWidth = deviceController.dpToPx(104);
                int height = deviceController.dpToPx(48);
                LinearLayout.LayoutParams heightParams = new LinearLayout.LayoutParams(fieldWidth, height);
                heightParams.setMarginEnd(deviceController.dpToPx(6));
                row2.addView((EditText) deviceController.controller, heightParams);
                Spinner spinner = (Spinner) deviceController.qsoController;
                int spinnerHeight = deviceController.dpToPx(48);
                row2.addView(spinner, new LinearLayout.LayoutParams(0, spinnerHeight, 1.0F));
                layout.addView(row2);
                Button applyButton = new Button(activity1);
                applyButton.setId(R.id.spots_antenna_apply);
                applyButton.setText(R.string.spots_apply_antenna);
                applyButton.setMinHeight(deviceController.dpToPx(40));
                styler.styleButton(applyButton, 1);
                // The apply listener gets both the device controller and the button, so it can
                // read the field and spinner the controller holds.
                applyButton.setOnClickListener(new ActionClickListener6(2, deviceController, applyButton));
                layout.addView(applyButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                deviceController.showDistance((ObserverConditions) ((RadioOperatingController) deviceController.qsoLauncher).fourth);
                ProtectionAction protectionAction = new ProtectionAction((ActivityBinding) activation.host, 0);
                // The connection section is expanded and receive auto-set before the toggle is
                // refreshed, so the toggle reflects them.
                panel.connectionExpanded = true;
                panel.rxAutoSet = true;
                panel.refreshConnectionToggle();
                Context panelContext = panel.activity;
                ThemeColors palette = panel.palette;
                SectionBuilder builder = new SectionBuilder(panelContext, palette);
                builder.addHeader(R.string.workspace_radio, R.string.workspace_radio_help);
                LinearLayout connection = new LinearLayout(panelContext);
                connection.setOrientation(LinearLayout.VERTICAL);
                // Each reused view is detached before addView, because an Android view can have
                // only one parent and addView throws IllegalStateException when the view already
                // has one.
                TextView setupLabel = panel.setupLabel;
                SectionTabsLayout.detach(setupLabel);
                LinearLayout connectionSection = panel.connectionSection;
                SectionTabsLayout.detach(connectionSection);
                connection.addView(setupLabel);
                connection.addView(connectionSection);
                Button technicalToggle = panel.technicalToggle;
                SectionTabsLayout.detach(technicalToggle);
                LinearLayout technicalDetails = panel.technicalDetails;
                SectionTabsLayout.detach(technicalDetails);
                connection.addView(technicalToggle);
                connection.addView(technicalDetails);
                builder.addSection(connection, R.string.workspace_connection);
                LinearLayout audio = new LinearLayout(panelContext);
                audio.setOrientation(LinearLayout.VERTICAL);
                TextView statusLabel = panel.statusLabel;
                SectionTabsLayout.detach(statusLabel);
                audio.addView(statusLabel);
                LinearLayout audioSections = panel.audioSections;
                SectionTabsLayout.detach(audioSections);
                audio.addView(audioSections);
                LinearLayout rfPowerSection = panel.rfPowerSection;
                SectionTabsLayout.detach(rfPowerSection);
                audio.addView(rfPowerSection);
                builder.addSection(audio, R.string.workspace_audio);
                LinearLayout antenna = new LinearLayout(panelContext);
                antenna.setOrientation(LinearLayout.VERTICAL);
                LinearLayout protectionLayout = (LinearLayout) panel.connectionPanel.swrSection;
                SectionTabsLayout.detach(protectionLayout);
                antenna.addView(protectionLayout);
                antenna.addView(builder.createNavButton(protectionAction, panelContext.getString(R.string.workspace_apply_protection)));
                antenna.addView(builder.createNavButton(antennaToolsAction, panelContext.getString(R.string.workspace_antenna_tools)));
                antenna.addView(layout);
                builder.addSection(antenna, R.string.workspace_antenna);
                // Set only after the whole radio page is built; onSectionChanged for RADIO clears
                // it.
                this.radioOpen = true;
                yield builder;
            }
            // Yields a plain empty View when the decode queue has no waterfall view. Otherwise it
            // builds the waterfall with its overlay button, plus a horizontal row for the TX
            // offset with set and lock buttons.
            case WATERFALL -> {
                DecodeQueue pickerSet = mainActivity.views.pickerSet;
                StateBridge stateBridge = (StateBridge) pickerSet.stateBridge;
                ActivityBinding dispatcher = stateBridge.host;
                Activity activity = (Activity) pickerSet.activity;
                // The layout is refreshed before waterfallView is read, so the null check sees the
                // queue's current state.
                pickerSet.refreshLayout();
                if ((WaterfallView) pickerSet.waterfallView == null) {
                    yield new View(activity);
                } else {
                    LinearLayout container = new LinearLayout(activity);
                    container.setOrientation(LinearLayout.VERTICAL);
                    FrameLayout root = new FrameLayout(activity);
                    DecodeQueue.bindWaterfall((WaterfallView) pickerSet.waterfallView);
                    root.addView((WaterfallView) pickerSet.waterfallView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    DecodeQueue.bindWaterfall((ImageView) pickerSet.overlayButton);
                    int controlWidth = stateBridge.lookupValue(48);
                    int controlHeight = stateBridge.lookupValue(48);
                    FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(controlWidth, controlHeight, 8388661);
                    overlayParams.setMargins(stateBridge.lookupValue(6), stateBridge.lookupValue(6), stateBridge.lookupValue(6), stateBridge.lookupValue(6));
                    root.addView((ImageView) pickerSet.overlayButton, overlayParams);
                    container.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));

                    EditText offsetEdit = new EditText(activity);
                    offsetEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    offsetEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
                    // The offset field starts with the bridge's getRecentCount value as text and
                    // selects all of it on focus.
                    offsetEdit.setText(String.valueOf(dispatcher.bridge.getRecentCount()));
                    offsetEdit.setSelectAllOnFocus(true);
                    offsetEdit.setHint(R.string.tx_offset_hint);
                    offsetEdit.setContentDescription(activity.getString(R.string.tx_offset_description));
                    ((ThemedWidgetStyler) ((MainPanelController) dispatcher.bridge.activity.services.owner).host.activity.views.sessionPanel.styler).styleEditText(offsetEdit);
                    // The decode queue keeps the field, the lock button and the container, so it
                    // can reach them after this method returns.
                    pickerSet.offsetField = offsetEdit;

                    // Apply button
                    Button applyButton = new Button(activity);
                    applyButton.setText(R.string.set);
                    applyButton.setContentDescription(activity.getString(R.string.tx_offset_apply_description));
                    ((MainPanelController) dispatcher.bridge.activity.services.owner).styleButton(applyButton, 2);
                    // Both the set button and the editor's done action are given the same field,
                    // so either path reads the same text.
                    applyButton.setOnClickListener(new ActionClickListener6(18, pickerSet, offsetEdit));

                    // Enter key applies
                    offsetEdit.setOnEditorActionListener(new EditorActionListener(pickerSet, offsetEdit));

                    LinearLayout offsetRow = new LinearLayout(activity);
                    offsetRow.setOrientation(LinearLayout.HORIZONTAL);
                    offsetRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    offsetRow.setPadding(stateBridge.lookupValue(8), 0, stateBridge.lookupValue(8), 0);

                    TextView label = ((MainPanelController) dispatcher.bridge.activity.services.owner).createLabel(activity.getString(R.string.tx_short_label));
                    label.setTypeface(Typeface.DEFAULT_BOLD);
                    offsetRow.addView(label);

                    LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                            stateBridge.lookupValue(76),
                            stateBridge.lookupValue(48)
                    );
                    editParams.setMargins(stateBridge.lookupValue(7), 0, stateBridge.lookupValue(5), 0);
                    offsetRow.addView(offsetEdit, editParams);

                    LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(
                            stateBridge.lookupValue(52),
                            stateBridge.lookupValue(48)
                    );
                    offsetRow.addView(applyButton, applyParams);

                    // Lock button
                    Button lockButton = new Button(activity);
                    lockButton.setAllCaps(false);
                    lockButton.setTextSize(13.0f);
                    lockButton.setContentDescription(activity.getString(R.string.tx_offset_lock_description));
                    ((MainPanelController) dispatcher.bridge.activity.services.owner).styleButton(lockButton, 2);
                    // The lock label reflects whether the TX offset is locked at build time.
                    // pickerSet keeps the button so it can update it later.
                    DecodeQueue.applyLockState(lockButton, pickerSet.isOffsetLocked());
                    lockButton.setOnClickListener(new ActionClickListener6(19, pickerSet, lockButton));
                    pickerSet.lockButton = lockButton;

                    LinearLayout.LayoutParams lockParams = new LinearLayout.LayoutParams(
                            stateBridge.lookupValue(76),
                            stateBridge.lookupValue(48)
                    );
                    lockParams.setMargins(stateBridge.lookupValue(5), 0, 0, 0);
                    offsetRow.addView(lockButton, lockParams);

                    // The offset row sits in a HorizontalScrollView, so its fixed-width controls
                    // can scroll sideways on a screen narrower than the row.
                    HorizontalScrollView scrollView = new HorizontalScrollView(activity);
                    scrollView.addView(offsetRow);
                    container.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    pickerSet.layout = container;

                    yield  container;
                }
            }

            // The logbook view is disposed before buildLogbook(true) returns a new page from it.
            case LOGBOOK -> {
                LogbookView gridLabels = mainActivity.views.gridLabels;
                gridLabels.dispose();
                yield  gridLabels.buildLogbook(true);
            }

            // The action panel is disposed, then its helper is replaced with a new FrameLayout
            // before refreshQueueList is called. That frame is what the page yields.
            case ACTIVATION -> {
                QsoActionPanel actionPanel = mainActivity.qsoActionPanel;
                actionPanel.dispose();
                Activity panelActivity = (Activity) actionPanel.controller;
                actionPanel.helper = new FrameLayout(panelActivity);
                actionPanel.refreshQueueList();
                yield  (FrameLayout) actionPanel.helper;
            }

            // Building the station page bumps saveCount and marks the page dirty, so tryNavigate
            // will compare the settings before any later page change.
            case STATION -> {
                this.saveCount++;
                dirty = true;
                Activity stationContext = (Activity) host;
                ThemeColors stationColors = (ThemeColors) theme;
                SectionBuilder stationBuilder = new SectionBuilder(stationContext, stationColors);
                stationBuilder.addHeader(R.string.workspace_station, R.string.workspace_station_help);
                LinearLayout identity = newPaddedLayout();
                MainViewHolder stationHolder = mainActivity.views;
                identity.addView(mainActivity.views.mapController.buildContent(true));
                // A new feedback view is created on each build and starts in the danger colour.
                // updateFeedback recolours it green on a save that succeeded with no change made
                // during it.
                feedbackView = new TextView(stationContext);
                ((TextView) feedbackView).setTag("workspace-settings-feedback");
                ((TextView) feedbackView).setTextColor(stationColors.danger);
                stationBuilder.addSection(identity, R.string.workspace_identity);
                stationBuilder.addView((TextView) feedbackView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout gridGroup = newPaddedLayout();
                RuntimeServiceHub gridPanel = stationHolder.gridPanel;
                Context gridContext = mainActivity;
                ThemeColors gridColors = ThemeColors.forContext(gridContext);
                float gridDensity = gridContext.getResources().getDisplayMetrics().density;
                ButtonStyler sizer = new ButtonStyler(gridColors, gridDensity);
                // The operating screen's main panel, which the runtime attach keeps in the services.
                MainPanelController controller = (MainPanelController) mainActivity.services.panelController;
                // Grid source: a GPS grid gives the GPS label in green. Otherwise a stored grid
                // that does not use GPS counts as manual, and any other case gives the pending
                // label; both of those are shown in the danger colour.
                boolean gpsSource = controller.hasGpsGrid();
                MainActivityBridge gridBridge = controller.host;
                ClockSettings clock = gridBridge.activity.clockHolder.clock;
                boolean manual;
                // manual is true only when the clock has a grid and does not use GPS. It is fixed
                // at build time and also passed to the apply listener.
                if (clock.hasGrid() && !clock.usesGps()) {
                    manual = true;
                } else {
                    manual = false;
                }
                float density = gridContext.getResources().getDisplayMetrics().density;
                int padding = Math.round(12.0F * density);
                LinearLayout gridLayout = new LinearLayout(gridContext);
                gridLayout.setOrientation(LinearLayout.VERTICAL);
                float verticalPadding = density * 8.0F;
                gridLayout.setPadding(padding, Math.round(verticalPadding), padding, Math.round(verticalPadding));
                MainViewHolder bridgeViews = gridBridge.activity.views;
                gridLayout.setBackgroundColor(bridgeViews.colorPalette.panelBackground);
                TextView sourceLabel = controller.createLabel(gridContext.getString(gpsSource ? R.string.grid_source_gps
                        : manual ? R.string.grid_source_manual : R.string.grid_source_pending));
                sourceLabel.setTextColor(gpsSource ? bridgeViews.colorPalette.green : bridgeViews.colorPalette.danger);
                sourceLabel.setPadding(2, 2, 2, Math.round(verticalPadding));
                gridLayout.addView(sourceLabel);
                EditText gridField = new EditText(gridContext);
                gridField.setSingleLine(true);
                gridField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                gridField.setText(controller.host.activity.stationProfile.grid());
                // The clock's redraw (StationStatusBinder.clearCurrentOperation) shows a GPS grid
                // in the field of the page built last.
                stationHolder.gridEdit = gridField;
                // The grid field is editable only in manual mode; for GPS or pending grids it
                // shows the grid read-only.
                gridField.setEnabled(manual);
                int hint = manual ? R.string.manual_grid_hint : R.string.gps_grid_hint;
                // The hint gets 6 when the stored grid_length is 6 or more, and 4 otherwise, with
                // 4 as the default. For example, a stored 8 gives 6.
                gridField.setHint(gridContext.getString(hint,
                        Integer.valueOf(((ActivityBinding) controller.host.activity.controllers.ui).bridge.activity.clockHolder.clock.clockPrefs.prefs.getInt("grid_length", 4) >= 6 ? 6 : 4)));
                ((ThemedWidgetStyler) gridBridge.activity.views.sessionPanel.styler).styleEditText(gridField);
                gridLayout.addView(gridField);
                CheckBox sixCharacterBox = new CheckBox(gridContext);
                sixCharacterBox.setText(R.string.use_six_character_grid);
                sixCharacterBox.setMinHeight(Math.round(48 * gridDensity));
                sixCharacterBox.setTextColor(bridgeViews.colorPalette.primaryText);
                // The six-character box uses the same grid_length test as the hint, so the two
                // always agree at build time.
                sixCharacterBox.setChecked(((ActivityBinding) controller.host.activity.controllers.ui).bridge.activity.clockHolder.clock.clockPrefs.prefs.getInt("grid_length", 4) >= 6);
                sixCharacterBox.setOnCheckedChangeListener(new GridLengthListener(gridPanel, gridField, 1));
                gridLayout.addView(sixCharacterBox);
                Button gridApplyButton = new Button(gridContext);
                gridApplyButton.setText(R.string.action_apply);
                sizer.styleButton(gridApplyButton, true);
                // The apply listener receives the manual flag and the source label captured here,
                // so a later change of grid source is not seen by this page's button.
                gridApplyButton.setOnClickListener(new GridApplyClickListener(gridPanel, gridField, sixCharacterBox, manual, sourceLabel));
                gridLayout.addView(gridApplyButton);
                gridGroup.addView(gridLayout);
                stationBuilder.addSection(gridGroup, R.string.grid_square_title);

                ClockAuthorityPanel clockPanel = stationHolder.timeAuthorityLabel;
                // attachedLayout is cleared before buildPanel(true), so the clock panel builds
                // fresh for this page; onSectionChanged clears it again.
                clockPanel.attachedLayout = null;
                stationBuilder.addSection(clockPanel.buildPanel(true), R.string.clock_authority_title);

                LinearLayout callbookGroup = newPaddedLayout();
                callbookGroup.addView(mainActivity.qrzPanel.buildLayout(false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                String servicesLabel = stationContext.getString(R.string.workspace_services);
                // The three navigation actions differ only by their kind: 0 for services, 1 for
                // readiness and 2 for diagnostics.
                callbookGroup.addView(stationBuilder.createNavButton(new WorkspaceNavAction(activityHolder, 0), servicesLabel));
                stationBuilder.addSection(callbookGroup, R.string.qrz_callbook_lookup_heading);

                LinearLayout supportGroup = newPaddedLayout();
                String readinessLabel = stationContext.getString(R.string.readiness_title);
                supportGroup.addView(stationBuilder.createNavButton(new WorkspaceNavAction(activityHolder, 1), readinessLabel));
                String diagnosticsLabel = stationContext.getString(R.string.workspace_diagnostics);
                supportGroup.addView(stationBuilder.createNavButton(new WorkspaceNavAction(activityHolder, 2), diagnosticsLabel));
                stationBuilder.addSection(supportGroup, R.string.workspace_support);

                StationSetupPanel settingsPanel = stationHolder.mapController;
                // prepareSections runs before the exchange, selection and receive sections are
                // read from the settings panel.
                settingsPanel.prepareSections();
                LinearLayout exchangeSection = settingsPanel.exchangeSection;
                SectionTabsLayout.detach(exchangeSection);
                LinearLayout selectionSection = settingsPanel.selectionSection;
                SectionTabsLayout.detach(selectionSection);
                LinearLayout receiveSection = settingsPanel.receiveSection;
                SectionTabsLayout.detach(receiveSection);
                stationBuilder.addSection(exchangeSection, R.string.workspace_exchange);
                stationBuilder.addSection(selectionSection, R.string.workspace_selection);
                stationBuilder.addSection(receiveSection, R.string.workspace_receive);

                // The save listener checks this count to ignore saves from an outdated page
                long generation = this.saveCount;
                String saveLabel = stationContext.getString(R.string.workspace_save);
                // The no-op task is only a placeholder. setOnClickListener below replaces the
                // click listener createNavButton set, because a view keeps a single click
                // listener.
                Button saveButton = stationBuilder.createNavButton(new NoOpRunnable(), saveLabel);
                saveButton.setTag("workspace-save-settings");
                saveButton.setOnClickListener(new SaveClickListener(generation, this, saveButton));
                ViewGroup body = stationBuilder.headerRow;
                // headerRow exists only after addHeader, which was called at the start of this
                // case. Without it, StateChecks.fail is called and null is yielded.
                if (body != null) {
                    body.addView(saveButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    yield stationBuilder;
                }
                StateChecks.fail("A workspace heading is required");
                yield null;
            }
        };
    }

    /**
     * Closes the diagnostic menu, then builds a services page with three sections taken from the
     * menu's suppliers: QRZ logbook, Club Log and LoTW. With more than one section, the navigation
     * row shows.
     */
    public SectionBuilder buildServicesPanel() {
        DiagnosticMenu diagnosticMenu = (DiagnosticMenu) ((AppSupport) section).secondary;
        diagnosticMenu.close();
        SectionBuilder serviceBuilder = new SectionBuilder(diagnosticMenu.activity, diagnosticMenu.theme);
        serviceBuilder.addHeader(R.string.workspace_services, R.string.workspace_services_help);
        serviceBuilder.addSection((View) ((QrzLogbookSection) diagnosticMenu.host).get(), R.string.workspace_qrz_logbook);
        serviceBuilder.addSection((View) ((TaskSupplier) diagnosticMenu.toolkit).get(), R.string.clublog_title);
        serviceBuilder.addSection((View) ((LotwSetupViewFactory) diagnosticMenu.currentDialog).get(), R.string.lotw_title);
        return serviceBuilder;
    }

    /**
     * Shows a save outcome on the station page. The colour and message both depend on success and
     * on whether the controls still equal the saved values.
     */
    public void updateFeedback(Outcome result) {
        AppSupport holder = (AppSupport) section;
        ThemeColors colors = (ThemeColors) theme;
        // With no station page built yet, there is no feedback view, and nothing is shown.
        if (feedbackView == null) {
            return;
        }
        int color;
        // Green requires success, plus either no stored snapshot or controls equal to it. For
        // example, a successful save after the user edited a field during it shows in the danger
        // colour.
        if (result.success) {
            StationSetupPanel settingsPanel = ((MainActivity) holder.primary).views.mapController;
            List lastValues = settingsPanel.lastValues;
            if (lastValues == null || lastValues.equals(settingsPanel.collectControlValues())) {
                color = colors.green;
            } else {
                color = colors.danger;
            }
        } else {
            color = colors.danger;
        }
        ((TextView) feedbackView).setTextColor(color);
        String message;
        // A failure shows the outcome's own message. A success shows either the
        // changed-during-save text or the saved text, using the same comparison as the colour.
        if (!result.success) {
            message = result.message;
        } else {
            StationSetupPanel settingsPanel = ((MainActivity) holder.primary).views.mapController;
            List lastValues = settingsPanel.lastValues;
            boolean changedDuringSave = lastValues != null && !lastValues.equals(settingsPanel.collectControlValues());
            Activity activity = (Activity) host;
            message = changedDuringSave ? activity.getString(R.string.settings_changed_during_save) : activity.getString(R.string.workspace_saved);
        }
        ((TextView) feedbackView).setText(message);
    }

/**
 * The page view that buildServicesPanel fills. Hosts a header and exactly one visible section at
 * a time, with a navigation row to switch sections.
 */
public static final class SectionBuilder extends LinearLayout implements TabSelector {
  public final Context context;
  public final ThemeColors theme;
  public final ThemedWidgetStyler buttonStyler;
  public final LinearLayout navRow;
  /**
   * Hidden until a second section is added; addSection shows it once there are at least two.
   */
  public final HorizontalScrollView navScroll;
  public final LinearLayout contentContainer;
  public final Rect tmpRect = new Rect();
  /**
   * Sections in the order they were added; an index here is both a nav-button position and the
   * value selectSection takes.
   */
  public final ArrayList<Section> sections = new ArrayList<>();
  /**
   * Set by addHeader. createPage adds the station save button to it, beside the title.
   */
  public LinearLayout headerRow;
  public TextView subtitleView;
  /**
   * Cleared on every selection, on detach and on each layout, where it is consumed at most once.
   */
  public View pendingFocus;
  public int selectedIndex;
  /**
   * Set by selectSection and cleared only when scrollNavToSelected has real widths to work with,
   * so the scroll is retried after layout.
   */
  public boolean pendingScroll;

  public SectionBuilder(final Context context, final ThemeColors theme) {
    super(context);
    this.context = context;
    this.theme = theme;
    setTag("workspace-page");
    final float density = context.getResources().getDisplayMetrics().density;
    buttonStyler = new ThemedWidgetStyler(theme, density);
    setOrientation(VERTICAL);
    setBackgroundColor(theme.cardBackground);

    // The child order is navigation scroll, then content scroll; addHeader later inserts the
    // header at index 0, above both.
    navRow = new LinearLayout(context);
    navRow.setOrientation(HORIZONTAL);
    navScroll = new HorizontalScrollView(context);
    navScroll.setTag("workspace-section-navigation");
    navScroll.setHorizontalScrollBarEnabled(false);
    navScroll.addView(navRow);
    navScroll.setVisibility(View.GONE);
    addView(navScroll, new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    final ScrollView scroll = new ScrollView(context);
    scroll.setFillViewport(true);
    contentContainer = new LinearLayout(context);
    contentContainer.setOrientation(VERTICAL);
    scroll.addView(contentContainer);
    // Height 0 with weight 1 gives the content scroll all the height left after the header and
    // navigation row.
    addView(scroll, new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, 0, 1f));
  }

  /**
   * Builds the title and subtitle block and inserts it above the navigation row. Calling it again
   * would build and insert a second header.
   */
  public final void addHeader(final int titleRes, final int subtitleRes) {
    headerRow = new LinearLayout(context);
    headerRow.setGravity(Gravity.CENTER_VERTICAL);
    final LinearLayout headerText = new LinearLayout(context);
    headerText.setOrientation(VERTICAL);
    final int horizontalPad = dp(12);
    // Vertical padding is half the horizontal padding: at density 2.0 that is 24 px sides and 12
    // px top and bottom.
    final int verticalPad = horizontalPad / 2;
    headerText.setPadding(horizontalPad, verticalPad, horizontalPad, verticalPad);

    final TextView title = new TextView(context);
    title.setText(titleRes);
    title.setTextColor(theme.primaryText);
    title.setTextSize(20);
    headerRow.addView(title, new LinearLayout.LayoutParams(
        0, LayoutParams.WRAP_CONTENT, 1f));
    headerText.addView(headerRow, new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    subtitleView = new TextView(context);
    // The title's content description joins title and subtitle, so the subtitle text stays
    // available when the subtitle view is hidden.
    title.setContentDescription(context.getString(titleRes) + ". " + context.getString(subtitleRes));
    title.setTooltipText(context.getString(subtitleRes));
    subtitleView.setText(subtitleRes);
    subtitleView.setTextColor(theme.secondaryText);
    subtitleView.setTextSize(14);
    headerText.addView(subtitleView);
    // Index 0 puts the header above the navigation row that the constructor already added.
    addView(headerText, 0, new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    // The subtitle is hidden on short screens
    if (subtitleView != null) {
      subtitleView.setVisibility(getResources().getConfiguration().screenHeightDp < 480 ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Appends a section with its nav button. The first section added is selected immediately, and
   * later ones only get the unselected style.
   */
  public final void addSection(final View section, final int titleRes) {
    // The index is taken before the add, so the button's runnable selects exactly this section;
    // for example, the third section added gets index 2.
    final int index = sections.size();
    final Button button = createNavButton(new UiUpdateRunnable(this, index, 4), context.getString(titleRes));
    button.setSingleLine(true);
    navRow.addView(button);
    button.setLayoutParams(new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    sections.add(new Section(titleRes, section, button));
    // With one section the navigation row stays hidden, and a second section makes it visible.
    navScroll.setVisibility(sections.size() > 1 ? View.VISIBLE : View.GONE);
    if (sections.size() == 1) {
      selectSection(0);
    } else {
      buttonStyler.styleButton(button, 2);
    }
  }

  /**
   * Re-runs the short-screen test after a configuration change: a screenHeightDp of 479 hides the
   * subtitle, and 480 shows it.
   */
  @Override
  public final void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (subtitleView != null) {
      subtitleView.setVisibility(getResources().getConfiguration().screenHeightDp < 480 ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Drops the pending focus view so a detached page does not keep a reference to it.
   */
  @Override
  public final void onDetachedFromWindow() {
    pendingFocus = null;
    super.onDetachedFromWindow();
  }

  // Once laid out, brings a pending view fully on screen
  @Override
  public final void onLayout(final boolean changed, final int left, final int top,
                             final int right, final int bottom) {
    // Layout gives real widths, so the nav scroll that was skipped earlier can run now. The
    // pending focus is taken and cleared before the checks, so it is used at most once.
    super.onLayout(changed, left, top, right, bottom);
    scrollNavToSelected();
    final View focus = pendingFocus;
    pendingFocus = null;

    // A view that is hidden or still has zero width or height is skipped; its own bounds are then
    // requested on screen immediately, without animation.
    if (focus == null || !focus.isShown() || focus.getWidth() <= 0 || focus.getHeight() <= 0) {
      return;
    }

    final int width = focus.getWidth();
    final int height = focus.getHeight();
    tmpRect.set(0, 0, width, height);
    focus.requestRectangleOnScreen(tmpRect, true);
  }

  /**
   * Multi-line button at least 48 dp high in the unselected style; the task runs through
   * ClickAction kind 4.
   */
  public final Button createNavButton(final Runnable task, final String title) {
    final Button button = new Button(context);
    button.setText(title);
    button.setAllCaps(false);
    button.setSingleLine(false);
    button.setMinHeight(dp(48));
    buttonStyler.styleButton(button, 2);
    button.setOnClickListener(new ClickAction(4, task));
    return button;
  }

  /**
   * Scrolls the navigation row only as far as needed to show the selected button fully. For
   * example, with scrollX 100 and width 300, a button with left edge 50 scrolls to 50, and one
   * with right edge 450 scrolls to 150.
   */
  public final void scrollNavToSelected() {
    // A zero-width row, or a selected button with zero width, returns early with pendingScroll
    // still set, so onLayout retries once sizes are known.
    if (!pendingScroll || navScroll.getWidth() == 0 || sections.isEmpty()) {
      return;
    }

    final View selected = sections.get(selectedIndex).button;

    if (selected.getWidth() == 0) {
      return;
    }

    final int scrollX = navScroll.getScrollX();

    if (selected.getLeft() < scrollX) {
      navScroll.scrollTo(selected.getLeft(), 0);
    } else if (selected.getRight() > scrollX + navScroll.getWidth()) {
      navScroll.scrollTo(selected.getRight() - navScroll.getWidth(), 0);
    }

    // Cleared only after the measured check, including when the button is already fully visible
    // and nothing scrolls.
    pendingScroll = false;
  }

  /** Navigation buttons select through UiUpdateRunnable's default kind. */
  @Override
  public final void select(final int index) {
    selectSection(index);
  }

  /**
   * Out-of-range indexes are ignored. Otherwise the content is swapped for the chosen section, and
   * every button is restyled: 1 for the selected one, 2 for the rest.
   */
  public final void selectSection(final int index) {
    if (index < 0 || index >= sections.size()) {
      return;
    }

    pendingFocus = null;
    selectedIndex = index;
    pendingScroll = true;
    contentContainer.removeAllViews();
    final View selected = sections.get(index).view;

    // The section view is removed from any parent it has before it is added, since addView throws
    // when a view already has a parent.
    if (selected.getParent() instanceof ViewGroup) {
      ((ViewGroup) selected.getParent()).removeView(selected);
    }

    contentContainer.addView(selected, new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    for (int i = 0; i < sections.size(); i++) {
      sections.get(i).button.setSelected(i == index);
      buttonStyler.styleButton(sections.get(i).button,
          i == index ? 1 : 2);
    }

    // Runs immediately in case the row is already laid out; otherwise pendingScroll stays set and
    // onLayout completes the scroll.
    scrollNavToSelected();
  }

  /**
   * Rounds dp to pixels using the current density: dp(12) at 2.625 is 31.5, which becomes 32.
   */
  private int dp(final int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
}
