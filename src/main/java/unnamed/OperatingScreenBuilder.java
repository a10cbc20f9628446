package unnamed;

import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.belleto.app.BelletoApplication;
import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.OperatorDataDatabase;
import app.belleto.app.ViewFactory;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The operating screen's part of the runtime attach (AppSupport.initializeApp): builds the radio
 * panel (the USB CAT device, RX audio and TX audio spinners over the radio inventory's adapters,
 * with the audio route selector that keeps them in line), the station setup controls (callsign,
 * grid, CQ message and slot, Max CQ, message retry, DT warning), the waterfall, and puts them on
 * the activity's content. The state restore (TaskRunnable2's startup sequence) attaches their
 * listeners afterwards.
 */
public final class OperatingScreenBuilder {
    private OperatingScreenBuilder() {
    }

    public static void build(MainActivity activity) {
        MainViewHolder views = activity.views;
        ThemeColors colors = views.colorPalette;
        MainPanelController mainPanel = (MainPanelController) activity.components.mainPanel;
        ActivityBinding binding = (ActivityBinding) activity.controllers.ui;
        // The dp sizes and labels of the panels (MainPanelController.px, newLabel) come from the
        // screen's styler.
        if (views.sessionPanel == null) {
            views.sessionPanel = new SwrSweepDialog(activity, colors);
        }
        SwrSweepDialog metrics = views.sessionPanel;
        RadioPanelController radioPanel = new RadioPanelController(mainPanel);

        // The radio panel: the inventory fills the three adapters from its scans, the selector
        // keeps the spinners' choices in line with the saved rig.
        StyledSpinnerAdapter usbAdapter = deviceAdapter(activity, colors, metrics);
        StyledSpinnerAdapter rxAdapter = deviceAdapter(activity, colors, metrics);
        StyledSpinnerAdapter txAdapter = deviceAdapter(activity, colors, metrics);
        Spinner usbSpinner = spinner(activity, usbAdapter);
        Spinner rxSpinner = spinner(activity, rxAdapter);
        Spinner txSpinner = spinner(activity, txAdapter);
        EditText swrField = new EditText(activity);
        RadioSetupPanel radioSetup = new RadioSetupPanel(activity, colors, radioPanel, usbSpinner, rxSpinner,
                txSpinner, swrField);
        views.notifier = radioSetup;
        views.radioWorkspace = radioSetup;
        RadioInventory inventory = new RadioInventory(activity, activity.usbManager, activity.audioManager,
                activity.radioRuntime, usbAdapter, rxAdapter, txAdapter, radioPanel);
        activity.inventory = inventory;
        activity.radioInventory = inventory;
        AudioRouteSelector routes = new AudioRouteSelector(usbSpinner, rxSpinner, txSpinner,
                new SelectingSupplier(activity.radioRuntime, 0), activity.radioStore, radioPanel);
        // One selector under the names its readers use.
        activity.audioRoutes = routes;
        activity.audioRouteSelector = routes;
        activity.components.audioRouting = routes;
        activity.controllers.audioSelector = routes;

        // The operating screen's decode workflow (the station callsign prompt's store too), over
        // the screen's receive host; the clock host, built before the screen, takes it now.
        ReceiveHostAdapter receiveHost = new ReceiveHostAdapter(activity, 0);
        // The screen's common dialogs (an export failure's among them), which the "common
        // dialogs" shutdown step closes.
        views.dialogs = new DialogManager(activity, colors, receiveHost);
        activity.panels.dialogManager = views.dialogs;
        activity.services.dialogManager = views.dialogs;
        // The activation dialog and the logbook's Manage Logs dialog go through the same dialogs.
        views.dialogHost = views.dialogs;
        DecodeQueue decodeQueue = new DecodeQueue(activity, receiveHost);
        activity.components.decodeQueue = decodeQueue;
        activity.services.decodeQueue = decodeQueue;
        activity.decodeStore = decodeQueue;
        ((ClockHost) activity.controllers.clockHost).decodeQueue = decodeQueue;

        // The station setup controls. The TX slot spinner lists the slot parities, so its
        // selection is the OperatorId the slot listener and the restore read.
        EditText callsignField = new EditText(activity);
        EditText gridField = new EditText(activity);
        EditText cqMessageField = new EditText(activity);
        EditText maxCqField = new EditText(activity);
        EditText retryField = new EditText(activity);
        EditText dtWarningField = new EditText(activity);
        Spinner slotSpinner = spinner(activity, new StyledSpinnerAdapter(activity,
                new ArrayList(Arrays.asList(OperatorId.values())), colors, metrics.dpToPx(12), metrics.dpToPx(8),
                metrics.dpToPx(48), false, false));
        CheckBox receiveBox = new CheckBox(activity);
        CheckBox dtBox = new CheckBox(activity);
        SeekBar effortSeek = new SeekBar(activity);
        SeekBar automationSeek = new SeekBar(activity);
        TextView callsignInfo = new TextView(activity);
        // The controls show the saved station settings, which the setup panel's full save
        // (ActivityBinding.applySettings) writes back from them; the DT warning is in seconds.
        RuntimeServiceHub saved = activity.settings;
        callsignField.setText(saved.callsign());
        gridField.setText(saved.grid());
        cqMessageField.setText(saved.preferences.getString("cq_message", "CQ {CALL} {GRID}"));
        maxCqField.setText(String.valueOf(RuntimeServiceHub.clamp(saved.preferences.getInt("cq_watchdog", 20), 1, 100)));
        retryField.setText(String.valueOf(RuntimeServiceHub.clamp(saved.preferences.getInt("message_retry", 7), 1, 20)));
        dtWarningField.setText(String.valueOf(activity.settingsService.getDtWarnThreshold()));
        receiveBox.setChecked(saved.preferences.getBoolean("background_receive", false));
        automationSeek.setProgress(saved.loadAutomationLevel().ordinal());
        views.callsignEdit = callsignField;
        views.gridInput = gridField;
        // The same two fields show the station's callsign and grid where a restore or the grid
        // panel puts them.
        views.callsignText = callsignField;
        views.gridText = gridField;
        // Where the grid comes from (GPS or manual), beside the grid input.
        views.gridLabel = new TextView(activity);
        views.slotSpinner = slotSpinner;
        // The setup panel reaches the station settings through a binding whose host is the
        // screen's clock host.
        ActivityBinding setupBinding = new ActivityBinding(binding.bridge, (ClockHost) activity.controllers.clockHost);
        StationSetupPanel stationSetup = new StationSetupPanel(activity, colors, new SessionAdapter(setupBinding),
                callsignField, receiveBox, effortSeek, automationSeek, dtWarningField, retryField, dtBox,
                callsignInfo, cqMessageField, slotSpinner, maxCqField);
        views.mapController = stationSetup;
        // The last-call store: an activation's start and end keep the CQ message field's text
        // (escaped and upper case, as the CQ message itself is saved) in the app preferences.
        activity.lastCallStore = new SessionCoordinator(new Coordinator(activity.preferences, null),
                (TextSupplier) () -> cqMessageField.getText().toString());
        // The station onboarding: the callsign dialog the startup restore opens while no
        // callsign is saved, over the station settings and the screen's callsign field.
        views.operatingController = new RadioOperatingController(activity, activity.radioStore, callsignField,
                new OnboardingHost(new ViewFactory(activity, colors)));
        // The same controls as the radio panel's focus and slot listeners reach them: slot,
        // grid, callsign, CQ message, message retry and the two settings fields, with Max CQ as
        // the second CQ field.
        SpotsTitleBar fields = new SpotsTitleBar(stationSetup.setupLayout, decodeQueue,
                slotSpinner, gridField, callsignField, cqMessageField, retryField, dtWarningField, swrField,
                null, radioPanel);
        fields.holder = maxCqField;
        activity.spotsTitleBar = fields;

        // The waterfall, in the views and the activity's panels; its render notes go to the
        // diagnostic file.
        if (views.waterfall == null) {
            views.waterfall = new WaterfallView(activity,
                    new ActionConsumer3(0, new AppSupport((Object) binding.bridge, (Object) null)));
        }
        activity.panels.waterfall = views.waterfall;
        // A tap on the waterfall sets the TX offset through the screen's receive host.
        views.waterfall.txControl = new QueryCommand(receiveHost);

        // The UI performance monitor: the startup sequence starts it on the screen's frames, the
        // "UI performance monitor" shutdown step stops it. Its reports are posted to the UI thread.
        if (activity.thermalStallMonitor == null) {
            activity.thermalStallMonitor = new ThermalStallMonitor(
                    (PowerManager) activity.getSystemService("power"), new DispatchingConsumer(binding, 3));
        }
        activity.thermal = activity.thermalStallMonitor;

        // The screen's layout: the station and radio panels in the side panel, the waterfall in
        // the main frame; the main panel puts the two side by side in landscape and stacks them
        // otherwise, and the root's configuration changes lay them out again.
        LotwBackupStore layoutMetrics = new LotwBackupStore(activity, 1);
        views.layoutMetrics = layoutMetrics;
        views.tuneController = layoutMetrics;
        LinearLayout sidePanel = new LinearLayout(activity);
        sidePanel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout gridRow = new LinearLayout(activity);
        gridRow.addView(gridField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        gridRow.addView(views.gridLabel);
        sidePanel.addView(gridRow);
        sidePanel.addView(stationSetup.buildContent(true));
        sidePanel.addView(stationSetup.workflowLayout);
        sidePanel.addView(radioSetup.rootLayout);
        buildOperatingCards(activity, sidePanel);
        FrameLayout mainFrame = new FrameLayout(activity);
        views.sidePanel = sidePanel;
        views.mainFrame = mainFrame;
        views.workspaceRow = new LinearLayout(activity);
        MainScreenLayout root = new MainScreenLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(colors.windowBackground);
        root.hostAdapter = receiveHost;
        root.addView(views.workspaceRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        views.root = root;
        mainPanel.layoutWorkspace();
        activity.setContentView(root);
        // The radio panel's first device scan; its result fills the three lists and restores the
        // saved choices on the main thread.
        inventory.worker.requestRefresh(true);
    }

    /**
     * The operating cards at the top of the side panel, drawn by the card renderer into their row:
     * the CQ button starts the Auto CQ run as the QSO transmit context starts it, or stops the run
     * while it calls; Stop QSO is the screen's secondary action (end the QSO). The CQ button is also
     * the button the CQ code relabels (saveButton, cqButton, cqButtonLabel).
     */
    private static void buildOperatingCards(MainActivity activity, LinearLayout sidePanel) {
        MainViewHolder views = activity.views;
        LinearLayout statusCards = new LinearLayout(activity);
        statusCards.setOrientation(LinearLayout.VERTICAL);
        Controller screen = new Controller();
        screen.view = new MainView(statusCards);
        OperatorHost host = new OperatorHost(screen, new CqTransmitBridge((TxAudioHost) activity.components.txHost));
        Button cq = new Button(activity);
        cq.setOnClickListener(v -> {
            if (activity.txCoordinator.worker.running) {
                activity.txCoordinator.stopTransmit("CQ stopped by the operator", false);
            } else {
                // Starting CQ is the operator's act: it clears the safety inhibit (a band change's).
                activity.txController.setTxEnabled(true);
                activity.qsoTransmitter.qsoContext.startAutoCq();
            }
        });
        Button stopQso = new Button(activity);
        stopQso.setOnClickListener(v -> ((ClockHost) activity.controllers.clockHost).onSecondaryAction());
        views.saveButton = cq;
        views.cqButton = cq;
        views.cqButtonLabel = cq;
        views.operatingCards = new OperatingCardRenderer(activity, views.colorPalette, host, host,
                new OperatorButtons(cq, stopQso, new Button(activity), new Button(activity), new Button(activity)));
        activity.hunterView = views.operatingCards.operatorPanel;
        sidePanel.addView(statusCards, 0);
    }

    /**
     * The workspace over the operating screen, once the receive path has built the decode list:
     * the decode list with the clock view stacked over it in the main frame; the status strip
     * and main menu of the main panel on top; the page form of WorkspacePage and the
     * WorkspaceController that switches its pages, the tab row above and the Stop row below the
     * frame the pages open in (the operating views are its anchor, shown on OPERATE); and the
     * holders the pages read.
     */
    public static void buildWorkspace(MainActivity activity) {
        MainViewHolder views = activity.views;
        ThemeColors colors = views.colorPalette;
        MainPanelController mainPanel = (MainPanelController) activity.components.mainPanel;
        ActivityBinding binding = (ActivityBinding) activity.controllers.ui;
        QrzLogbookPanel decodePanel = activity.ui.decodePanel;
        views.gridSource = new DecodeClassifier(activity, colors, decodePanel, (TouchListView) decodePanel.callsignCache,
                new ReferenceListUpdater(views), new TaskSupplier(1, activity.radioStore));
        views.mainFrame.addView((View) views.gridSource.sink, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The log services the services page shows, and to which a logged QSO is handed: the QRZ
        // logbook form; Club Log (its uploader on the screen's command queue, its panel and history
        // import); LoTW (its panel, the TQSL backup picker's result reaches it through the
        // activation session).
        ClockHost clockHost = (ClockHost) activity.controllers.clockHost;
        ClubLogUploader clubLog = new ClubLogUploader(new SettingsStore(activity.preferences, 4, false),
                new SettingsStore(activity.preferences, 3, false), OperatorDataDatabase.getInstance(activity),
                new ClubLogClient(11), new DrainWorkScheduler(activity, 0), (CommandQueue) activity.controllers.commandQueue);
        activity.controllers.clublog = new ServiceLink(clubLog, binding.bridge);
        AppSupport clubLogHost = new AppSupport((Object) clockHost, (Object) null);
        HistoryImporter clubLogHistory = new HistoryImporter(clubLog, new RuntimeServiceHub(
                OperatorDataDatabase.getInstance(activity), activity.operatingController), clubLogHost);
        ClubLogPanel clubLogPanel = new ClubLogPanel(activity, colors, clubLog, clockHost,
                new ClubLogImportRunnable(clubLogHistory, 0), new ClubLogImportRunnable(clubLogHistory, 1));
        clubLogHost.secondary = new RadioOperatingController(clubLog, clubLogPanel, clubLogHistory, null, null);
        OperatorPanel lotw = new OperatorPanel(activity, colors, activity.preferences, activity.operatingController,
                new LogbookRepository(activity.scopedTasks, new HostLinks(binding.bridge, new NetworkProbe(activity, 0)),
                        new SettingsStore(activity.preferences, 1, false)), new PickerLauncher(activity.callbackPoller, 5));
        activity.controllers.lotw = lotw;
        activity.activationSession.dialog = lotw;
        // The station and services menu the station and logbook pages close when they are left.
        DiagnosticMenu menu = new DiagnosticMenu(activity, colors, new QrzLogbookSection(activity.qrzPanel),
                new TaskSupplier(6, clubLogHost.secondary), new LotwSetupViewFactory(lotw, 1));
        activity.ui.diagnosticMenu = menu;
        WorkspacePage page = new WorkspacePage(activity, colors, new AppSupport(activity, menu));
        FrameLayout pageFrame = new FrameLayout(activity);
        WorkspaceController workspace = new WorkspaceController(activity, colors, pageFrame, views.workspaceRow, page,
                views.gridSource);
        views.workspace = workspace;
        views.mapLayer = workspace;
        activity.workspace = workspace;
        activity.workspaceController = workspace;
        activity.ui.workspaceController = workspace;
        views.hintsPanel = new ExpensiveResourceInvalidator(activity, workspace);
        // The station page's settings as last applied, so unsaved edits outlive a recreation.
        views.settingsDraft = new SettingsDraft(views.mapController.controls);

        // The spots and HF conditions pages' controller (the radio page's antenna settings too):
        // the space-weather store and monitor, the spot settings with the terrain conditions,
        // the map settings and the terrain cache, their work posted back to the UI thread.
        SettingsStore spaceWeather = new SettingsStore(activity.preferences, 8);
        Platform platform = new Platform(binding);
        // The overlay settings are saved on the activity's task runner; the NWS alerts are fetched
        // by the activity's presenter when online, their results posted to the UI thread.
        RadioOperatingController overlays = new RadioOperatingController(activity.preferences, (SpotsSource) null);
        overlays.taskRunner = activity.taskRunner;
        activity.locationCache = new NwsAlertPresenter(new ConditionSupplier(8, activity.internetMonitor),
                new AlertScheduler(activity.mainHandler), new ActionConsumer3(9, new LogForwarder(binding, 0)));
        views.meterModel = new SpotsController(activity, binding, colors, activity.uiPoster, spaceWeather, overlays,
                new HistoryImporter(activity.preferences, new LogForwarder(binding, 0), activity.settingsRunner),
                new SpaceWeatherMonitor(spaceWeather, platform, activity.uiPoster),
                new TerrainCacheManager(platform, activity.uiPoster));
        // The same controller where the spot polls, the live monitor and the teardown reach it.
        activity.spotsController = views.meterModel;
        activity.panels.spotsController = views.meterModel;

        // The radio page's audio level read through the radio-audio controller, and the rig model
        // chip it shows the radio in.
        RuntimeServiceHub audioLevel = new RuntimeServiceHub(binding.bridge);
        audioLevel.component = new AudioLevelReader(binding.bridge, activity.radioControllerHub.target,
                new RigModelIndicator(new TextView(activity)), activity.scopedTasks);
        activity.audioLevelHolder = audioLevel;

        // The waterfall page: the screen's decode workflow keeps the waterfall, the button over it
        // and the page's TX offset controls.
        DecodeQueue waterfallPage = activity.components.decodeQueue;
        waterfallPage.stateBridge = new StateBridge(binding);
        waterfallPage.waterfallView = views.waterfall;
        // The button over the waterfall is Find spot: it opens the slot finder's parity chooser.
        ImageView findSpot = new ImageView(activity);
        findSpot.setOnClickListener(new ActionClickListener3((ReceiveHostAdapter) waterfallPage.receiveHost, 3));
        activity.audioSlotFinder.findSpotButton = findSpot;
        activity.audioSlotFinder.updateButtonState();
        waterfallPage.overlayButton = findSpot;
        views.pickerSet = waterfallPage;

        // The activation page shows the attach's activation dialog's start form (the QSO actions
        // are queuePanel).
        activity.qsoActionPanel = (QsoActionPanel) activity.panels.activationDialog.onDone;

        // The logbook page over the logbook: the binding that reads, edits and exports it, the hub
        // that lists its entries, the committer of the QSO-change controller (the manual QSO form's
        // too) and the last logged QSO's id (the app's AdifMode).
        views.gridLabels = new LogbookView(activity, colors, binding,
                new RuntimeServiceHub(0, activity.logbookManager, null), new AppSupport(
                        ((RadioDeviceController) activity.services.controller).audioManager,
                        ((BelletoApplication) activity.getApplication()).settings));
        // Its map, over the spots page's map settings; its dialogs register as the binding's.
        views.gridLabels.map = new QrzLogbookPanel(activity, colors, views.meterModel.units, new SessionHolder(binding),
                null);

        // The station page: the clock authority panel (the status strip refreshes it too), the
        // grid settings over the main panel, and the QRZ callbook form (AudioSetup builds it).
        views.timeAuthorityLabel = new ClockAuthorityPanel(activity, colors, binding.bridge);
        views.clockAuthority = views.timeAuthorityLabel;
        views.gridPanel = new RuntimeServiceHub(0, activity, new RadioPanelController(mainPanel));

        // The status strip's labels; the four detail labels start in the top row.
        views.topRow = new LinearLayout(activity);
        TextView[] labels = new TextView[12];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new TextView(activity);
            labels[i].setTextColor(colors.primaryText);
        }
        views.holdoverText = labels[0];
        views.lockText = labels[1];
        views.gridText = labels[2];
        views.callText = labels[3];
        views.statusLabel = labels[4];
        views.versionText = labels[5];
        views.gpsText = labels[6];
        views.networkText = labels[7];
        views.titleText = labels[8];
        views.subtitleText = labels[9];
        views.detailText = labels[10];
        views.statusText = labels[11];
        // The grid and UTC cells sit side by side at their text's width: each keeps a gap after it.
        views.statusLabel.setPadding(0, 0, views.sessionPanel.dpToPx(10), 0);
        views.versionText.setPadding(0, 0, views.sessionPanel.dpToPx(10), 0);
        // The first of the strip's two status views shows the headline (the operator's notices), the
        // second the detail line (receive progress, CW receive's text).
        ((StatusCoordinator) activity.controllers.status).headlineView = views.gpsText;
        ((StatusCoordinator) activity.controllers.status).detailView = views.networkText;
        for (int i = 8; i < 12; i++) {
            views.topRow.addView(labels[i]);
        }
        views.holdoverPanel = new FrameSlot((FrameLayout) null, true, 1);
        // The strip's mode and band chips open the mode and band pickers.
        MainScreenActions actions = new MainScreenActions(activity.components, workspace);
        views.holdoverText.setOnClickListener(new ClickAction(3, new ActionRunnable3(actions, 3)));
        views.lockText.setOnClickListener(new ClickAction(2, new ActionRunnable3(actions, 2)));
        // The strip's refresh reads the radio's readiness and SWR lock from the screen's clock host;
        // the audio meter and the waterfall's TX offset reach the main panel as components.panel.
        activity.components.txService = activity.controllers.clockHost;
        activity.components.panel = mainPanel;

        LinearLayout root = views.root;
        root.removeView(views.workspaceRow);
        pageFrame.addView(views.workspaceRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.ui.statusView = mainPanel.buildPanel();
        root.addView(activity.ui.statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The tabs scroll sideways where the screen is narrower than the row.
        HorizontalScrollView tabs = new HorizontalScrollView(activity);
        tabs.addView(workspace.tabRow);
        // The spots badge after the tabs: the count of the live monitor's reports, which opens the
        // spots page; its refresh (TaskRunnable5's default kind) repeats while the strip is shown.
        TextView badge = new TextView(activity);
        badge.setOnClickListener(new ClickAction(0, new ActionRunnable3(actions, 0)));
        views.timeAuthorityView = new RuntimeServiceHub(0, colors, badge);
        LinearLayout tabBar = new LinearLayout(activity);
        // The way back to OPERATE, first, beside the other pages' tabs.
        tabBar.addView(workspace.operateButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tabBar.addView(tabs, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        tabBar.addView(badge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.mainHandler.post(new TaskRunnable5(29, new SessionAdapter(new SpotsBadgeBinding(binding))));
        root.addView(pageFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(workspace.stopRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static StyledSpinnerAdapter deviceAdapter(MainActivity activity, ThemeColors colors, SwrSweepDialog metrics) {
        return new StyledSpinnerAdapter(activity, new ArrayList(), colors, metrics.dpToPx(12), metrics.dpToPx(8),
                metrics.dpToPx(48), false, false);
    }

    private static Spinner spinner(MainActivity activity, StyledSpinnerAdapter adapter) {
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(adapter);
        return spinner;
    }
}
