package unnamed;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Holds the views and view controllers of the main screen.
 */
public final class MainViewHolder {
    /**
     * No constructor assigns these fields, so each starts null until it is set.
     * StationStatusBinder checks statusLabel, versionText and clockAuthority before using them.
     */
    public LinearLayout headerRow;
    public AlertPanel alertPanel;
    public TextView queueList;
    public DecodePanel decodePanel;
    public ClockAuthorityPanel timeAuthorityLabel;
    // The spots page, refreshed after a frequency change.
    public SpotsController spotPanel;
    public TextView referenceSet;
    public LogPanel logPanel;
    public TextView spotSet;
    public TouchListView chartView;
    public ImageView iconImage;
    /**
     * Its visible flag selects the smaller text sizes on the station status strip.
     */
    public FrameSlot holdoverPanel;
    public SatelliteView satelliteView;
    public LinearLayout bottomRow;
    public DialogHost statusCardPanel;
    public LinearLayout footerRow;
    public Button resetButton;
    public Button applyButton;
    public Button cancelButton;
    public Button closeButton;
    public Button saveButton;
    public TextView statusText;
    public DecodeQueue pickerSet;
    public ModeTabs modeTabs;
    // The workspace's section tabs (WorkspacePage.SectionBuilder).
    public TabSelector tabs;
    public ActivationSetListPanel activationSet;
    public ExpensiveResourceInvalidator hintsPanel;
    public PresentationScheduler dialogManager;
    public WatchAlertOverlay alertOverlay;
    public WorkspacePage statusModel;
    public FrameLayout contentFrame;
    /**
     * Supplies the green, orange and danger colours used for status text.
     */
    public ThemeColors colorPalette;
    public DecodeClassifier gridSource;
    public SwrSweepDialog sessionPanel;
    public Spinner logEntryView;
    public LogbookView gapsPanel;
    public Spinner modeSpinner;
    // The TX slot (parity) chooser.
    public Spinner slotSpinner;
    public StationSetupPanel mapController;
    public LotwBackupStore tuneController;
    public QsoLogStore logStore;
    public Spinner bandSpinner;
    public LogbookView statusStrip;
    public CheckBox sheetPanel;
    public QsoLogStore powerPanel;
    public SeekBar levelSeekBar;
    public DiagnosticMenu tunerPanel;
    public SeekBar powerSeekBar;
    public SpotsController menuController;
    public EditText callsignEdit;
    public TimeFixTracker fixTracker;
    public EditText gridEdit;
    public SpotsController meterModel;
    public EditText callbookPanel;
    public QrzLogbookPanel menuSheet;
    public DialogManager statusPanel;
    // The logbook screens' dialogs, closed together when the window goes.
    public DialogManager logbookDialogs;
    public LinearLayout topRow;
    public RadioSetupPanel notifier;
    public ActivationDialogController dryRunCheck;
    public EditText timerEdit;
    public WorkspaceController mapLayer;
    public EditText spotSetpanel;
    public WaterfallView queueView;
    public EditText themeHolder;
    public BandPanel bandPanel;
    public TextView timerHelper;
    public RuntimeServiceHub timeAuthorityView;
    public CheckBox autoGpsCheck;
    /**
     * May be null; it is refreshed only when present.
     */
    public ClockAuthorityPanel clockAuthority;
    public TextView detailText;
    public RadioOperatingController operatingController;
    public TextView infoText;
    public DecodeQueue dialogHelper;
    public TextView hintText;
    public TimeFixTracker secondaryFixTracker;
    public TextView summaryText;
    public DecodeQueue locationDialogs;
    public TextView messageText;
    public DecodeQueue referenceDialogs;
    public TextView captionText;
    public DecodeQueue programDialogs;
    /**
     * This field and versionText must both be non-null before the status strip is updated.
     */
    public TextView statusLabel;
    public StationPanel stationPanel;
    public TextView versionText;
    public TimingPanel timingPanel;
    /**
     * Built on first use by MainPanelController.getStatusPanel and reused after that.
     */
    public LogbookView timeLabels;
    public TextView holdoverText;
    public TextView lockText;
    public TextView gridText;
    public TextView callText;
    public TextView titleText;
    public TextView subtitleText;
    public TextView gpsText;
    public TextView networkText;
    public TextView frequencyText;
    public TextView callsignText;
    public TextView gridLabel;
    public TextView cqButton;
    public TextView cqButtonLabel;
    // The operating cards of the operating screen (the CQ and Stop QSO buttons, the hunter's button).
    public OperatingCardRenderer operatingCards;
    public TextView cqMessageView;
    public EditText gridInput;
    public Button radioButton;
    public Button stopButton;
    public LinearLayout workspaceRow;
    public LinearLayout sidePanel;
    public FrameLayout mainFrame;
    public PanelState panelState;
    public TransientSpotsPanel transientSpots;
    public WorkspaceController workspace;
    public SettingsDraft settingsDraft;
    public LogbookView manualQso;
    // The logbook screen's activation export: it submits an activation record with the logbook
    // entries that belong with it as one batch. Built with the logbook screen.
    public LogbookView logbook;
    // The scroll panel that holds the clock panel's content; its support's primary is the activity.
    public ScrollPanel clockPanel;
    // The spot list on the operating screen; select(null) clears its selection.
    public ActivationSetListPanel spotList;
    // The input bar: its row and the styler its inputs are styled with.
    public InputBar inputBar;
    public TextPair callFields;
    public HeaderPanel headerPanel;
    // The screen's layout metrics (context, dp sizes, isLargeScreen): LotwBackupStore's mode-1 form.
    public LotwBackupStore layoutMetrics;
    // The activity's root layout; readers only need it as a View (insets, measuring).
    public LinearLayout root;
    public DialogManager dialogs;
    public DialogManager dialogHost;
    public DialogHandle decoderDialog;
    public LogbookView gridLabels;
    public RuntimeServiceHub gridPanel;
    public RadioSetupPanel radioWorkspace;
    public SpectrumView spectrum;
    public WaterfallView waterfall;
    public Component offsetEditor;
    public WindowCapture windowIndicator;
    public TxStatusView txStatus;
    public TxConsole txConsole;
    public AlertPlayer txAlert;
    public SpotMonitor spotMonitor;
    public WatchAlertBanner watchAlertBanner;
    public OperationToggle operationToggle;
    public MainPanelHelper panelHelper;
    public UiState uiState;
    // The decode panel's list; the panel is refreshed only once it exists.
    public ListView decodeList;
    // The QSO entry text not yet logged.
    public final DraftState logForm = new DraftState();
    public QsoListener qsoListener;
    // Startup actions held until startup is released; open (run at once) unless held. actionGate is
    // the same queue where the callsign check defers its start.
    public final MainStartupQueue startupQueue = new MainStartupQueue();
    public final MainStartupQueue actionGate = startupQueue;
}
