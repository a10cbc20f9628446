package app.belleto.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.belleto.app.data.OperatorProfileStore;
import app.belleto.app.debug.OperationSimulationGateway;

import unnamed.ActionRunnable;
import unnamed.Activation;
import unnamed.ActivationController;
import unnamed.ActivationFlow;
import unnamed.ActivationLog;
import unnamed.ActivationReference;
import unnamed.ActivationRequest;
import unnamed.ActivationRuntime;
import unnamed.ActivationSession2;
import unnamed.ActivationStore;
import unnamed.ActivityBinding;
import unnamed.ActivityBridge;
import unnamed.ActivityLog;
import unnamed.ActivityServices;
import unnamed.ActivityStateHolder;
import unnamed.ActivityValueSupplier;
import unnamed.AppEvents;
import unnamed.AppLogger;
import unnamed.ActivitySession;
import unnamed.ActivityUiController;
import unnamed.AlertPanel;
import unnamed.AppState;
import unnamed.AppSupport;
import unnamed.AudioCapture;
import unnamed.AudioHost;
import unnamed.AudioLevelSettings;
import unnamed.AudioPauseGate;
import unnamed.AudioRouteSelector;
import unnamed.AudioRouteSwitcher;
import unnamed.AudioSlotFinder;
import unnamed.AutoCq;
import unnamed.AwardWindow;
import unnamed.BackgroundWriter;
import unnamed.BackupManager;
import unnamed.BackupSettings;
import unnamed.Band;
import unnamed.BandSelector;
import unnamed.BandState;
import unnamed.BoundExecutor;
import unnamed.BoundedQueue;
import unnamed.CacheHost;
import unnamed.CachedValue;
import unnamed.CalibrationController;
import unnamed.CallsignCache;
import unnamed.CatPoller;
import unnamed.CatalogHub;
import unnamed.CatalogRefresher;
import unnamed.CatalogSession;
import unnamed.Catalogs;
import unnamed.CleanupRequest;
import unnamed.ClippingMonitor;
import unnamed.ClockHost;
import unnamed.ClockOwnerRef;
import unnamed.CloudDrive;
import unnamed.ConnectionSet;
import unnamed.ConnectivityMonitor;
import unnamed.ClockSupplier;
import unnamed.ComponentHost;
import unnamed.ComponentHub;
import unnamed.ConditionSupplier;
import unnamed.ConfigSource;
import unnamed.ContextSlot;
import unnamed.ControllerSet;
import unnamed.Coordinator;
import unnamed.CqControl;
import unnamed.CqEngine;
import unnamed.CycleController;
import unnamed.CycleHistory;
import unnamed.DatabaseService;
import unnamed.DatabaseTransfer;
import unnamed.DecodeHistoryReport;
import unnamed.DecodeQueue;
import unnamed.DecoderHost;
import unnamed.DecoderStats;
import unnamed.DeferredCleanup;
import unnamed.DelayedRunner;
import unnamed.DeviceCapabilities;
import unnamed.DiagnosticLog;
import unnamed.DiagnosticsReport;
import unnamed.DrawListener;
import unnamed.ExchangeBuilder;
import unnamed.ExecutorPool;
import unnamed.FilterPanel;
import unnamed.ForegroundTracker;
import unnamed.FormSnapshotSource;
import unnamed.FrameSlot;
import unnamed.FrequencyChanger;
import unnamed.FrequencyTuner;
import unnamed.FtModeController;
import unnamed.GateHost;
import unnamed.GlobalFlags;
import unnamed.GridIndex;
import unnamed.GridSource;
import unnamed.GuardedExecutor;
import unnamed.HardwareIsolation;
import unnamed.Heartbeat;
import unnamed.HistoryImporter;
import unnamed.Holder;
import unnamed.HostAction;
import unnamed.HunterHost;
import unnamed.IdleNotifier;
import unnamed.Journal;
import unnamed.LifecycleAction;
import unnamed.LifecycleRunner;
import unnamed.LikelihoodTracker;
import unnamed.LocalCacheStore;
import unnamed.LocationServices;
import unnamed.LogKeeper;
import unnamed.LogQsoState;
import unnamed.Logbook;
import unnamed.LogbookManager;
import unnamed.LogbookRepository;
import unnamed.MainActivityBridge;
import unnamed.MainSlots;
import unnamed.MainThreadGate;
import unnamed.MonitorStream;
import unnamed.OffsetControl;
import unnamed.MainStatusBar;
import unnamed.MainUi;
import unnamed.MainActivityCallback;
import unnamed.MainActivityTask;
import unnamed.MainViewHolder;
import unnamed.ManualQsoForm;
import unnamed.MessageLog;
import unnamed.ModeChangeGuard;
import unnamed.ModelStore;
import unnamed.NwsAlertPresenter;
import unnamed.OperatingScreen;
import unnamed.OperationContext;
import unnamed.OperatorPanel;
import unnamed.ActivationReporter;
import unnamed.MainCqScheduler;
import unnamed.MainCycleClock;
import unnamed.MainUsbPrompt;
import unnamed.OperatingFlags;
import unnamed.OperatingLog;
import unnamed.OperatingSettings;
import unnamed.ZoneFinder;
import unnamed.PanelSet;
import unnamed.PanelState;
import unnamed.PermissionSequence;
import unnamed.PermissionTracker;
import unnamed.PollHost;
import unnamed.PollerPair;
import unnamed.PotaRecordFactory;
import unnamed.PotaSpotter;
import unnamed.PowerHost;
import unnamed.PowerSwrMonitor;
import unnamed.ProfileHost;
import unnamed.ProgramId;
import unnamed.PskReporterClient;
import unnamed.QsoActionPanel;
import unnamed.QsoCompletionController;
import unnamed.QsoHandoff;
import unnamed.QsoLogStore;
import unnamed.QsoLogbook;
import unnamed.QsoQueueManager;
import unnamed.QrzLogbookPanel;
import unnamed.QsoRecordStore;
import unnamed.QueueDrainer;
import unnamed.RadioChangeGuard;
import unnamed.RadioConnection;
import unnamed.RadioStatusHolder;
import unnamed.ReconnectWatcher;
import unnamed.QsoRecorder;
import unnamed.QsoSelector;
import unnamed.QsoSequencer;
import unnamed.QsoSyncManager;
import unnamed.QsoSession;
import unnamed.QsoSession3;
import unnamed.QsoTransmitter;
import unnamed.QueueRunner;
import unnamed.RadioCommandState;
import unnamed.RadioInitializer;
import unnamed.RadioInventory;
import unnamed.RadioLogger;
import unnamed.RadioMode;
import unnamed.RadioOperatingController;
import unnamed.RadioPreferences;
import unnamed.RadioDeviceController;
import unnamed.RadioSession;
import unnamed.RadioStartup;
import unnamed.RadioStartupHelper;
import unnamed.ReceiveAudioHealth;
import unnamed.ReceiveLoop;
import unnamed.RadioRefresh;
import unnamed.ReceiveWindowHistory;
import unnamed.RestorePrompt;
import unnamed.ResultPair;
import unnamed.RfPowerAdjuster;
import unnamed.RigPoller;
import unnamed.RuntimeGate;
import unnamed.RuntimeLifecycle;
import unnamed.RuntimeServiceHub;
import unnamed.ScopedTasks;
import unnamed.SelectionSnapshot;
import unnamed.ServiceBundle;
import unnamed.ServiceLink;
import unnamed.ServiceStatus;
import unnamed.ScheduleHost;
import unnamed.SessionAdapter;
import unnamed.SessionCoordinator;
import unnamed.SessionState;
import unnamed.SettingsDraft;
import unnamed.SettingsStore;
import unnamed.SettingsTaskRunner;
import unnamed.ShutdownRegistry;
import unnamed.LogbookView;
import unnamed.SpectrumFrame;
import unnamed.SpotFeed;
import unnamed.SpotIndex;
import unnamed.SpotPoller;
import unnamed.SpotSupport;
import unnamed.SpotTracker;
import unnamed.SpotsController;
import unnamed.SpotsTitleBar;
import unnamed.StartupAttempt;
import unnamed.StartupCallback;
import unnamed.StartupGate;
import unnamed.StartupHelper;
import unnamed.StationContext;
import unnamed.StatusCheck;
import unnamed.StatusSnapshot2;
import unnamed.SyncWorker;
import unnamed.TileRecord;
import unnamed.TimeAuthority;
import unnamed.TransmitControl;
import unnamed.UiBinding;
import unnamed.UiScheduler;
import unnamed.UsbDeviceListener;
import unnamed.StationStatusBinder;
import unnamed.SwitchedCallback;
import unnamed.SwrSweepController;
import unnamed.SyncList;
import unnamed.SyncSession;
import unnamed.SyncStateTracker;
import unnamed.TaskExecutorRegistry;
import unnamed.TaskRunner;
import unnamed.TimedFlag;
import unnamed.ThermalStallMonitor;
import unnamed.ThrottleHandler;
import unnamed.TrafficFilter;
import unnamed.TransientSpotsPanel;
import unnamed.TransmitStopAlert;
import unnamed.TransmitTracker;
import unnamed.TuneWorkflow;
import unnamed.TxController;
import unnamed.TxCoordinator;
import unnamed.UiPoster;
import unnamed.UsbAudioMonitor;
import unnamed.UsbDeviceSet;
import unnamed.ValueTriple;
import unnamed.WakeLocks;
import unnamed.WatchHost;
import unnamed.WorkedState;
import unnamed.RadioUtil;
import unnamed.WorkspaceController;
import unnamed.WorkspacePage;

/**
 * Hosts the radio UI. The runtime arrives later through a SyncSession, so each lifecycle callback
 * checks the session's attached, destroyed and failed flags before touching runtime-backed
 * objects.
 */
public final class MainActivity extends ComponentHost implements OperationSimulationGateway.Host {
    public static TaskExecutorRegistry sessionRegistry;
    public SessionAdapter sessionAdapter;
    public RuntimeLifecycle runtimeLifecycle;
    public TxCoordinator txCoordinator;
    public LocalCacheStore localCache;
    public PermissionSequence permissionSequence;
    public LocalCacheStore uiStateCache;
    public FrameSlot frameSlot;
    public ExchangeBuilder exchangeBuilder;
    public DeferredCleanup deferredCleanup;
    public BackgroundWriter backgroundWriter;
    public Decoder decoder;
    public BackgroundWriter logWriter;
    public Encoder encoder;
    public SwitchedCallback switchedCallback;
    public CatalogRefresher catalogRefresher;
    public ResultPair resultPair;
    public QsoSelector qsoSelector;
    public ActivityBinding activityBinding;
    public final MainStatusBar statusBar = new MainStatusBar(this);
    public final MainUi ui = new MainUi();
    // The controller whose closing flag tells whether an activation closeout still runs; the same
    // one as activationController once the runtime attaches.
    public ActivationController activationCloseout;
    // The controller that a station action asks whether an activation change is still pending.
    public ActivationController activationChange;
    // Background work bound to the activity (map locations, reference options), closed with it.
    public ScopedTasks backgroundTasks;
    public LikelihoodTracker likelihoodTracker;
    public SyncSession syncSession;
    public LocalCacheStore cacheStore;
    public ActivationController activationController;
    public DelayedRunner delayedRunner;
    public RigPoller rigPoller;
    public LogbookManager logbookManager;
    public DelayedRunner retryRunner;
    public FrameSlot pendingFrameSlot;
    public TaskExecutorRegistry taskExecutorRegistry;
    public CatPoller radioStatusPoller;
    public QsoTransmitter qsoTransmitter;
    public BandSelector bandSelector;
    public long timestampMillis;
    public ActionRunnable actionRunnable;
    // The frequency changer as the CW receive switch asks it whether a retune runs or is queued
    // (RadioActionTask); the same one as frequencyChanger once the runtime attaches.
    public FrequencyChanger tuneController;
    public RadioOperatingController operatingController;
    public StationContext stationContext;
    public UsbManager usbManager;
    public ShutdownRegistry shutdownRegistry;
    public ActivityUiController uiController;
    public LocationManager locationManager;
    public TxCoordinator queuedTxCoordinator;
    public ActivityUiController overlayController;
    public SharedPreferences preferences;
    public ThermalStallMonitor thermalStallMonitor;
    public RuntimeServiceHub runtimeServiceHub;
    public RadioLogger radioLogger;
    public SpotTracker spotTracker;
    // The tracker whose isAcceptable check passes only decode jobs of the active mode, band and cycle.
    public SpotTracker decodeFilter;
    public LifecycleRunner lifecycleRunner;
    public ServiceStatus serviceStatus;
    public DatabaseTransfer databaseTransfer;
    public FrameSlot watchFrameSlot;
    public volatile boolean receiveActive;
    public boolean initialized;
    public LifecycleRunner spotsLifecycleRunner;
    public LocalCacheStore settingsCache;
    public TxCoordinator replyTxCoordinator;
    public QsoCompletionController qsoCompletionController;
    public ActivityUiController dialogController;
    public LocalCacheStore spotsCache;
    public LifecycleRunner logLifecycleRunner;
    public LikelihoodTracker decodeLikelihood;
    public QsoCompletionController autoQsoCompletion;
    public FrameSlot clockFrameSlot;
    public SpotsController spotsController;
    public AppSupport appSupport;
    public FrameSlot txFrameSlot;
    public FilterPanel filterPanel;
    public SpotPoller spotPoller;
    public AudioManager audioManager;
    public RadioLogger txLogger;
    public UsbAudioMonitor usbAudioMonitor;
    public StationStatusBinder stationStatusBinder;
    public RadioInitializer radioInitializer;
    public DecodeQueue decodeStore;
    public TxCoordinator alertTxCoordinator;
    public RadioOperatingController radioController;
    // The activity's result launchers: location permission and the document pickers.
    public RadioDeviceController callbackPoller;
    public TxCoordinator serviceTxCoordinator;
    public ActivityUiController menuController;
    public ClockSupplier clockSupplier;
    public TxAudioRouteState routeState;
    public RadioStartupHelper radioStartupHelper;
    public RadioInventory radioInventory;
    public AudioRouteSelector audioRouteSelector;
    // Switches the audio route; MainActivityTask2 kind 1 stops it on teardown.
    public AudioRouteSwitcher routeSwitcher;
    public QsoActionPanel qsoActionPanel;
    public FrameSlot spotFrameSlot;
    public TxCoordinator cycleTxCoordinator;
    public ActivationRequest activationRequest;
    public AudioLevelSettings audioLevelSettings;
    public ConfigSource configSource;
    public TxController txController;
    public FrameSlot rxFrameSlot;
    public ConditionSupplier conditionSupplier;
    public CycleController cycleController;
    public TuneWorkflow tuneWorkflow;
    public TuneWorkflow autoTuneWorkflow;
    public SettingsTaskRunner settingsTaskRunner;
    public HistoryImporter historyImporter;
    public volatile boolean transmitActive;
    public CallsignCache callsignCache;
    public SwrSweepController swrSweepController;
    public ModelStore modelStore;
    public RadioSession radioRuntime;
    public FtModeController ftModeController;
    // The runtime's component sets, filled in when the runtime attaches; until then they are null
    // and only code that runs after attach reads them.
    public ControllerSet controllers;
    public ActivityBridge components;
    public PanelSet panels;
    public RuntimeServiceHub runtime;
    public RadioSession radioSession;
    public ClockHost txOffsetController;
    public RuntimeServiceHub audioLevelHolder;
    // The hub whose target is the RadioDeviceController that holds the TX audio level settings
    // (the TX audio monitor is armed through it).
    public RuntimeServiceHub radioControllerHub;
    // Must be set once the runtime is attached: the last shutdown step checks it.
    public Object requiredHolder;
    // Reports "fully drawn" on the next frame the window draws; removed again on destroy.
    public final DrawListener drawListener = new DrawListener(this);
    // Redraws the radio controls after the TX lock changes; unset while no radio panel is shown.
    public RadioRefresh radioRefresh;
    // Watches each final receive window's audio for clipping (OperatorTaskRunnable kind 7).
    public ClippingMonitor clippingMonitor;
    // The cloud drive backup target, built when the runtime attaches.
    public CloudDrive cloudDrive;
    // The two background pollers: started once startup completes, stopped with the network tasks.
    public PollerPair pollers;
    // The continuous receive loop while it runs (the one RadioSession.ticker holds).
    public ReceiveLoop receiver;
    public CalibrationController calibration;
    // The clock controller as the activity's parts reach it (GPS permission results, grid and
    // time settings).
    public ClockOwnerRef clockHolder;
    // Components that the runtime's setup creates and assigns while it attaches.
    public ScheduleHost scheduler;
    public volatile boolean shuttingDown;
    public ActivationSession2 activationSession;
    public RestorePrompt restorePrompt;
    public ConnectivityMonitor internetMonitor;
    public ServiceStatus audioPermission;
    public SessionCoordinator activationExport;
    public SessionCoordinator lastCallStore;
    public WorkedState workedState;
    public ServiceLink closeout;
    public AppSupport activationEndFlow;
    public ActivationFlow activationFlow;
    public RuntimeServiceHub activationHub;
    public ActivationLog activationLog;
    public ActivationRuntime activationRuntime;
    public ActivationStore activationStore;
    public AppSupport activationViews;
    public AppSupport activationWorkflow;
    public AlertPanel alertPanel;
    public AppState appState;
    public AudioSlotFinder audioFinder;
    public AudioLevelSettings audioLevels;
    public AudioRouteSelector audioRoutes;
    public AutoCq autoCq;
    public BackgroundWriter background;
    public BackupManager backupManager;
    public BackupSettings backupSettings;
    public ActivityLog bandLog;
    public BandState bandState;
    public boolean callInputPending;
    public ComponentHub captureHost;
    public CatPoller catPoller;
    public CatalogSession catalog;
    public CatalogHub catalogHub;
    public Catalogs catalogs;
    public QsoCompletionController completionController;
    public Coordinator coordinator;
    public CqEngine cqEngine;
    public AppSupport cqTemplates;
    public final CycleHistory cycleHistory = new CycleHistory();
    public DatabaseService databaseService;
    public DecoderHost decoderHost;
    public DelayedRunner delayed;
    public DeviceCapabilities deviceCapabilities;
    public DiagnosticLog diagnosticLog;
    public DiagnosticLog diagnostics;
    public ExecutorPool dispatchPool;
    public BoundedQueue fieldEvents;
    public FrequencyChanger frequencyChanger;
    public boolean frequencyEditing;
    public GuardedExecutor generalIo;
    public GridIndex gridIndex;
    public Handler handler;
    public SettingsStore harnessStore;
    public LifecycleRunner hunter;
    public boolean inBackground;
    public Holder intentRouter;
    public RadioInventory inventory;
    public CachedValue lastCqSlot;
    public LikelihoodTracker likelihoods;
    public ClockHost linkedHost;
    public LocationServices locationServices;
    // The NWS alerts for the station's location: reset when location permission is refused,
    // refreshed when it is granted (MainActivityCallback).
    public NwsAlertPresenter locationCache;
    public LogbookRepository logbook;
    public FtModeController modeController;
    public FtModeController modeState;
    public GuardedExecutor networkIo;
    public RadioOperatingController operating;
    public OperationContext operationContext;
    public Holder parkCatalogs;
    public PermissionTracker permissionTracker;
    // The station ignore list's host: its store answers whether a callsign is ignored.
    public AppLogger ignoreList;
    // The ADIF importer (AppLogger's importer role), which the ADIF picker's result hands the file.
    public AppLogger clockHost;
    public PotaRecordFactory potaFactory;
    public PotaSpotter potaSpotter;
    public RuntimeServiceHub preferenceHub;
    public PskReporterClient pskReporter;
    public QsoSyncManager qrzLogbook;
    public QsoCompletionController qsoCompletion;
    public QsoCompletionController qsoController;
    public QsoHandoff qsoHandoff;
    public QsoLogbook qsoLog = new QsoLogbook();
    public QsoQueueManager qsoQueue;
    public QsoRecorder qsoRecorder;
    public QsoQueueManager queue;
    public QsoQueueManager queueManager;
    public QsoActionPanel queuePanel;
    public QueueRunner queueRunner;
    public RadioPreferences radioPreferences;
    public String radioStatusText;
    public SettingsStore radioStore;
    public SyncList recentTransmits;
    public RuntimeServiceHub runtimeServices;
    public ScopedTasks scopedTasks;
    public ScopedTasks scopedTasksAlt;
    public OperatingScreen screen;
    public QsoSequencer sequencer;
    public RuntimeServiceHub settings;
    public SettingsTaskRunner settingsRunner;
    public RuntimeServiceHub settingsStore;
    public AudioSlotFinder slotFinder;
    public MessageLog spotBuffer;
    public Catalogs spotCatalogs;
    public RuntimeServiceHub spotController;
    public SpotIndex spotIndex;
    public SpotTracker spots;
    public StartupGate startupGate;
    public StationStatusBinder stationStatus;
    public BoundExecutor storageIo;
    public Holder summitCatalogs;
    public TaskRunner taskRunner;
    // The named task runner (the same TaskRunner as taskRunner) that click handlers post UI work to.
    public TaskRunner dispatcher;
    public ThermalStallMonitor thermal;
    public ThrottleHandler throttle;
    public QsoTransmitter transmitter;
    public SpotTracker txHistory;
    public UsbAudioMonitor usbAudio;
    public PermissionTracker usbPermissions;
    public RuntimeServiceHub usbRuntime;
    public MainViewHolder viewHolder;
    public AppSupport viewSupport;
    public WakeLocks wakeLocks;
    // Pauses and resumes the app's background work with the foreground (AppSupport's foreground
    // step starts it once); null until the runtime attaches.
    public ForegroundTracker foregroundTracker;
    public Coordinator watchStatus;
    public WorkspaceController workspace;
    // The station profile (callsign, grid, operating jurisdiction) over the app preferences;
    // built with them when the runtime attaches.
    public OperatorProfileStore stationProfile;
    // The radio panel's RF power setup (RfPowerAdjuster in its RadioSession, RuntimeServiceHub,
    // ScopedTasks, bridge form); built when the runtime attaches.
    public RfPowerAdjuster rfPowerSetup;
    // Held while an FT mode change runs during an active operation (MainActivityBridge
    // changeOperatingMode takes and releases it).
    public final ModeChangeGuard modeGuard = new ModeChangeGuard();
    // Closed when the runtime is closed (MainActivityBridge.closeRuntime); receive work that
    // finishes later sees it and does not start anything new.
    public final RuntimeGate runtimeGate = new RuntimeGate();
    // The FT mode reserved for the radio and when it was set, shared by the UI and radio threads.
    public final RadioCommandState reservation = new RadioCommandState();
    // Shows queued watch alerts: the decode-watch loop, which retains alerts while the app is in
    // the background (ReceiveHostAdapter); set when the runtime attaches.
    public QsoCompletionController alertCoordinator;
    // The waterfall picture kept across a configuration change (HostAction retain/clear steps).
    public static Bitmap retainedWaterfall;
    // The waterfall rows kept the same way as pixel data; the startup restore (TaskRunnable2)
    // falls back to it when the saved bundle holds none.
    public static SpectrumFrame lastSpectrumFrame;
    // The "TX offset updated" toast on screen, cancelled when the window goes.
    public Toast txOffsetToast;
    // The in-window toast text on screen; FadeOutTask fades and removes it unless a newer one
    // replaced it.
    public TextView toastView;
    // A CQ-response auto-start authorized for the current CQ window, and the end of that window
    // (-1 when none is open).
    public TimedFlag cqResponse;
    public long cqResponseWindow = -1L;
    // The inbound caller a closeout retry is queued for, or "".
    public String inboundCloseoutRetry = "";
    // The station onboarding and readiness dialogs, set while one is open.
    public RadioOperatingController stationOnboarding;
    public RadioOperatingController readinessWizard;
    public final ActivityServices services = new ActivityServices(this);
    // The session's slots stay null until the runtime attaches and fills them.
    public final ActivitySession session = new ActivitySession(this);
    // The operator's Tune confirmation for this session; Tune asks again until it is given.
    public boolean tuneOptions;
    public final MainViewHolder views;
    // The screen's views as the logbook actions name them (the same holder).
    public final MainViewHolder panel;
    public final AudioCapture audioCapture;
    public CallsignCache sharedCallsignCache;
    public final Handler mainHandler;
    public final UiPoster uiPoster;
    public final BoundedQueue boundedQueue;
    public String statusMessage;
    public final SpotSupport spotSupport;
    public TransmitStopAlert transmitStopAlert;
    public SessionAdapter alertSessionAdapter;
    public final SpotSupport spotFilterSupport;
    public final ReceiveWindowHistory receiveHistory;
    // The QSO log's window history (the default kind, with its dedupe index), cleared with the log.
    public final ReceiveWindowHistory history;
    public LikelihoodTracker receiveLikelihood;
    public final QsoRecordStore qsoRecordStore;
    public final QsoSession qsoSession;
    public SpotsTitleBar spotsTitleBar;
    public SpotsTitleBar watchTitleBar;
    public SpotsTitleBar logTitleBar;
    public final OperatorPanel operatorPanel;
    public WorkspaceController workspaceController;
    public ReceiveAudioHealth receiveAudioHealth;
    public final TransmitTracker transmitTracker;
    public final ValueTriple txState;
    public PowerSwrMonitor powerSwrMonitor;
    public FrameSlot qsoFrameSlot;
    public final ExchangeBuilder replyExchangeBuilder;
    public String pendingText;
    public volatile String rxStatus;
    public final SyncStateTracker syncStateTracker;
    public final SpotSupport statusSpotSupport;
    public final ExchangeBuilder defaultExchangeBuilder;
    public ProgramId programId;
    public TxCoordinator progressTxCoordinator;
    public final AtomicBoolean inProgress;
    public String lastStatus;
    public String lastDetail;
    public AudioSlotFinder audioSlotFinder;
    public final Object lock;
    public final MessageLog messageLog;
    public final GlobalFlags globalFlags;
    public QsoLogStore qsoLogStore;
    public ReceiveAudioHealth txAudioHealth;
    // The logged-QSO store under the name the activation and log screens read (the same object).
    public final QsoRecordStore contacts;
    // The radio's operating controller as the cleanup, permission and status code read it; set
    // when the runtime attaches.
    public RadioOperatingController radio;
    // The TX context of the current CQ cycle (CqCycleRunner): the operator panel in its CQ transmit
    // role; set when the runtime attaches.
    public OperatorPanel actionContext;
    // The TX offset lock gate with its pending offset changes (ActionClickListener6, ModeChangeAction);
    // offsetLock is the same control where only its gate is read. Built when the runtime attaches.
    public OffsetControl txOffsetControl;
    public OffsetControl offsetLock;
    // True while watch alerts are held back (UiUpdate reads it before sounding one).
    public volatile boolean alertsPaused;
    // UI work queued while the radio panel was busy; the radio panel tasks drain it.
    public QueueDrainer uiTasks;
    // Watches for an unplugged radio to come back; the unplug teardown resets it.
    public ReconnectWatcher reconnectWatcher;
    // The link to the radio (its owner, generation gate and status panel); the unplug teardown
    // resets it. Built when the runtime attaches.
    public RadioConnection radioConnection;
    // The application's polled spot feed; the cleanup stops its polling while the app is inactive.
    public SpotFeed spotFeed;
    // A tune the operator asked for that has not started yet; an unplug drops it.
    public volatile boolean tuneRequested;
    // The logbook of worked and pending QSOs (refreshPendingQsos rebuilds the worked state from its
    // repository); its executor runs the repository's writes. Set when the runtime attaches.
    public Logbook workedLogbook;
    // The lifecycle-bound UI task scheduler the attach queues UI work on; the shutdown closes it.
    public final UiScheduler uiScheduler;
    // The decode watch's slots: the attach puts the watch controllers that serve them in.
    public final WatchHost watchHost = new WatchHost();
    public final WatchHost watchList = new WatchHost();
    // Whether the last spot refresh ran on the main thread (the spot refresh sets it).
    public final MainThreadGate mainThreadGate = new MainThreadGate();
    // The stamped readings the expected-TX-action check (ActivityValueSupplier kind 0) takes twice;
    // their owners report changes to them. The attach may replace them.
    public GateHost gateHost = new GateHost();
    public AudioHost audioHost = new AudioHost();
    public CacheHost cacheHost = new CacheHost();
    public ProfileHost profileHost = new ProfileHost();
    public PowerHost powerHost = new PowerHost();
    public PollHost pollHost = new PollHost();
    // The QRZ logbook panel that the QSO upload actions report to; built when the runtime attaches.
    public QrzLogbookPanel qrzPanel;
    // The live monitor stream, closed by the screen cleanup; null while none is open.
    public MonitorStream monitorStream;
    // The QSO log's sync service (its repository's ActivityStateHolder), as the startup steps read it;
    // set with the logbook when the runtime attaches.
    public ActivityStateHolder syncService;
    // Told of the USB device chosen or attached for the radio (ActionDispatcher hands it on).
    public UsbDeviceListener usbDeviceHandler;
    // The QSO session whose decodes are logged, as a scheduled decode retry checks it.
    public final LogQsoState logQsoState;
    // The shared runtime objects; each name below is the same holder under the name its readers use.
    public final MainSlots slots = new MainSlots();
    public final MainSlots bindings = slots;
    public final MainSlots bindingHost = slots;
    public final MainSlots host = slots;
    public final MainSlots hub = slots;
    public final MainSlots dispatchers = slots;
    public final MainSlots txSession = slots;
    public final MainSlots overlays = slots;
    public final MainSlots spotUploads = slots;
    public final MainSlots savedStateController = slots;
    public final MainSlots activations = slots;
    public final MainSlots sessionHolder = slots;
    // The PSK Reporter presentation (psk.presentation) and the refresh rate gates
    // (refreshGates.spotRefresh) are kept in the same holder.
    public final MainSlots psk = slots;
    public final MainSlots refreshGates = slots;
    // What the hunter start, spot submit and watch-alert checks ask before they act: whether watch
    // alerts are sounding, a save is blocked, auto reply runs, a QSO workflow runs.
    public StatusCheck alertState;
    public StatusCheck saveBlocker;
    public StatusCheck autoReply;
    public StatusCheck qsoWorkflow;
    // The worked-dupe scope key last applied to the QSO list; a different current scope reapplies it.
    public volatile String workedDupeScope = "";
    // Guards the spot list while the map view and the spot poller read and replace it.
    public final Object spotLock = new Object();
    // The launch intent not yet handled (a USB attach that started the activity); dropped on cleanup.
    public static Intent pendingLaunch;
    // Counters the radio status panel keys its redraw on: decode batches shown and UI changes.
    public volatile long decodeGeneration;
    public volatile long uiRevision;
    // The spot overlay on the waterfall, and the spot waiting to be marked on it.
    public Object spotOverlay;
    public static Object pendingSpot;
    // While active, USB hardware is left alone (permission requests are suppressed).
    public final HardwareIsolation isolation = new HardwareIsolation();
    // The radio's USB devices and the CAT control the TX lock is applied to.
    public final UsbDeviceSet usbDevices = new UsbDeviceSet();
    // Where the station grid comes from; the status key reads it as station.gridSource().
    public final GridSource gridSource = new GridSource(this);
    public final GridSource station = gridSource;
    // The network connections the screen cleanup closes, and the receive audio it pauses.
    public final ConnectionSet connections = new ConnectionSet();
    public final AudioPauseGate audio = new AudioPauseGate();
    // Named app events ("qso-logged") for whoever listens.
    public final AppEvents events = new AppEvents();
    // The activity while it is available; dropped on destroy.
    public final ContextSlot bridge = new ContextSlot();
    // The operating panels' redraw, as the action listeners ask for it (the status bar's update).
    public final MainStatusBar controlPanel = statusBar;
    // The idle heartbeat the cleanup stamps; set when the runtime attaches.
    public Heartbeat heartbeat;
    // Why TX is unavailable: the TX coordinator's safety status (txController.safetyInhibit); set
    // when the runtime attaches.
    public StatusSnapshot2 txStatus;
    // The activation runtime's and the watch controller's inputs; set when the runtime attaches.
    public TileRecord mapTiles;
    public Journal journal;
    public LogKeeper logKeeper;
    public UiBinding exportBinding;
    // The transmit cancel the hunter and the stop paths use, over txController.
    public final TransmitControl transmitControl = new TransmitControl(this);
    // The operator's frequency entry, tuned through tuneController.
    public final FrequencyTuner tuneSession = new FrequencyTuner(this);
    // The CQ side the hunter start checks and hands over from; set when the runtime attaches.
    public CqControl cqController;
    // The hunter panel view (MainActivityTask kind 1 binds it to the hunter's per-window step); the
    // operating cards' hunter section, built with the operating screen.
    public HunterHost hunterView;
    // Guards radio changes made from the manual QSO form (StationUpdateTask); set when the runtime
    // attaches: new RadioChangeGuard(rig, bridge, new RadioExecutor(the radio background executor)).
    public RadioChangeGuard radioChangeGuard;
    // The caller queue's idle notice.
    public final IdleNotifier notifier = new IdleNotifier(this);
    // Counts the operator's station selections; the station list keys its CQ rows on it.
    public final SelectionSnapshot stationSelection = new SelectionSnapshot();
    // The diagnostics report's header (the build identity) and its decode history section.
    public final ActivityValueSupplier diagnosticHeader = new ActivityValueSupplier(this, 1);
    public final DecodeHistoryReport decodeHistory = new DecodeHistoryReport(this);
    public final DecoderStats decoderStats = new DecoderStats(this);
    public final TimeAuthority timeSource = new TimeAuthority(this);
    // The current receive window the hunter's operating context keys on (the newest kept window).
    public final DecodeHistoryReport clockSync = decodeHistory;
    // Whether a radio is available; a refused USB permission marks it unavailable.
    public final RadioStatusHolder radioStatus = new RadioStatusHolder(this);
    // The log sync worker the screen cleanup closes; set when the runtime attaches.
    public SyncWorker syncWorker;
    // The award window's options over the app preferences; set with the preferences when the
    // runtime attaches.
    public AwardWindow awardWindow;
    // The radio session's state and its lock (radioSession.core and radioSession.core.lock), read
    // together by SessionState.of; set with radioSession when the runtime attaches.
    public SessionState sessionStates;
    public RuntimeServiceHub sessionFlags;
    // The station's grid zone as the activation views read it (from gridSource).
    public final ZoneFinder zoneFinder = new ZoneFinder(gridSource);
    // The QSO log as the activation views read it; it hands on to logbookManager.
    public final OperatingLog logStore = new OperatingLog(this);
    // The CQ countdown timer; the foreground return plans it again.
    public final MainCqScheduler cqScheduler = new MainCqScheduler(this);
    // The TX slot cycle's clock, restarted after a settings restore.
    public final MainCycleClock cycleClock = new MainCycleClock(this);
    // Reports an activation's end to the log, the POTA auto-spot and the app events.
    public final ActivationReporter activationReporter = new ActivationReporter(this);
    // Asks the radio on a USB device for something over CAT, through usbRuntime.
    public final MainUsbPrompt usbPrompt = new MainUsbPrompt(this);
    // Whether the activation closeout is blocked, and why.
    public final OperatingFlags operatingState = new OperatingFlags();
    // The rig profile (the audio device saved for the radio) and the operating settings with their
    // staged edits; both over the app preferences, set with them when the runtime attaches
    // (rigProfile is the same store as stationProfile).
    public OperatorProfileStore rigProfile;
    public OperatingSettings settingsService;

    /**
     * Builds the objects that exist before onCreate. Many of them share the same audioCapture,
     * qsoSession, transmitTracker and qsoRecordStore instances, so replacing one of these here
     * splits state that the others expect to share. The objects built from the activity's theme,
     * preferences and receive host (CallsignCache, TransmitStopAlert, the title bars,
     * WorkspaceController, ReceiveAudioHealth, PowerSwrMonitor, AudioSlotFinder, QsoLogStore) take
     * those as constructor arguments, so they are assigned when the runtime attaches, not here.
     */
    public MainActivity() {
        MainViewHolder holder = new MainViewHolder();
        holder.panelState = new PanelState(null, false, 1);
        views = holder;
        panel = holder;
        // The station queue: the QSO session and the reply builder read this slot as the queue.
        queue = new QsoQueueManager();
        audioCapture = queue;
        Looper mainLooper = Looper.getMainLooper();
        mainHandler = new Handler(mainLooper);
        uiPoster = new UiPoster(this, mainHandler);
        uiScheduler = new UiScheduler(new UiTaskScheduler(this, new Handler(mainLooper)));
        boundedQueue = new BoundedQueue();
        statusMessage = "";
        spotSupport = new SpotSupport(17);
        spotFilterSupport = new SpotSupport(12);
        receiveHistory = new ReceiveWindowHistory(5);
        history = new ReceiveWindowHistory(3);
        qsoRecordStore = new QsoRecordStore();
        contacts = qsoRecordStore;
        QsoSession3 sessionState = new QsoSession3();
        SessionAdapter captureAdapter = new SessionAdapter(audioCapture);
        ServiceBundle serviceBundle = new ServiceBundle(3, qsoRecordStore);
        MainActivityTask task = new MainActivityTask(this, 10);
        RadioOperatingController controller = new RadioOperatingController(serviceBundle, audioCapture, task);
        qsoSession = new QsoSession(sessionState, captureAdapter, controller);
        logQsoState = new LogQsoState(qsoSession);
        OperatorPanel panel = new OperatorPanel(this);
        panel.timestamp = -1L;
        operatorPanel = panel;
        transmitTracker = new TransmitTracker();
        // onPause reads txState.second as a TransmitTracker, so the second argument here must stay
        // a TransmitTracker.
        txState = new ValueTriple(qsoSession, transmitTracker, audioCapture);
        replyExchangeBuilder = new ExchangeBuilder(qsoSession, receiveLikelihood, audioCapture);
        pendingText = "";
        rxStatus = "RX: starting";
        syncStateTracker = new SyncStateTracker();
        statusSpotSupport = new SpotSupport(0);
        defaultExchangeBuilder = new ExchangeBuilder();
        inProgress = new AtomicBoolean();
        lastStatus = "";
        lastDetail = "";
        lock = new Object();
        messageLog = new MessageLog(1);
        globalFlags = new GlobalFlags();
    }

    /**
     * The radio's USB device: the one chosen in the radio setup, or null when none is chosen or
     * listed.
     */
    public UsbDevice getUsbDevice() {
        AudioRouteSelector routes = audioRouteSelector;
        return routes == null ? null : routes.selectedUsbDevice();
    }

    /** Hands a shown dialog to the coordinator, which keeps it as the activity's open dialog. */
    public void trackDialog(AlertDialog dialog) {
        ((Coordinator) controllers.coordinator).showDialog(dialog);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        bridge.activity = this;
        // StartupGate.started is static, so compareAndSet lets the startup trace begin at most
        // once per process, and only on API 29 and above.
        if (Build.VERSION.SDK_INT >= 29) {
            if (StartupGate.started.compareAndSet(false, true)) {
                StartupHelper.beginStartupTrace();
            }
        } else {
            AtomicBoolean started = StartupGate.started;
        }
        callbackPoller = new RadioDeviceController(this, new MainActivityCallback(this, 0), new MainActivityCallback(this, 1),
                new MainActivityCallback(this, 2), new MainActivityCallback(this, 3), new MainActivityCallback(this, 4),
                new MainActivityCallback(this, 5));
        // The session's UI controller gets its own copy of the saved state. A null bundle stays
        // null, which means a fresh start with nothing to restore.
        Bundle restoredState = bundle == null ? null : new Bundle(bundle);
        BelletoApplication application = (BelletoApplication) getApplication();
        ValueTriple coordinator = application.runtimeCoordinator;
        ActivityUiController ui = new ActivityUiController(this, restoredState);
        SyncSession session = new SyncSession(coordinator, ui);
        syncSession = session;
        LocalCacheStore sessionCache = new LocalCacheStore(2, session);
        CleanupRequest request = new CleanupRequest(coordinator, sessionCache);
        // coordinator.third holds a startup failure message. When it is set, the activity reports
        // it and never queues a cleanup request.
        String failure = (String) coordinator.third;
        ActivityServices services = this.services;
        if (failure != null) {
            session.failed = true;
            ((DiagnosticsReport) services.statusLog).report(failure);
            ui.showStartupMessage(failure);
        } else if (coordinator.first == null) {
            coordinator.begin(request);
        } else if (coordinator.second == null) {
            coordinator.second = request;
        } else {
            // Only one activity may wait for the previous radio runtime to shut down.
            session.failed = true;
            ((DiagnosticsReport) services.statusLog).report("Another activity is already waiting for radio cleanup.");
            ui.showStartupMessage("Another activity is already waiting for radio cleanup.");
        }
        // The request is kept on the session even on the failure paths, so onDestroy can cancel
        // it.
        session.cleanupRequest = request;
        // The failure paths have already shown their own message. This waiting message appears
        // only while no runtime is attached and startup is still live.
        if (session.runtime == null && !session.destroyed && !session.failed) {
            ui.showStartupMessage(getString(R.string.runtime_waiting_for_cleanup));
        }
        // The application starts on this activity and the state it was given: at once when its
        // request is the running one, or, when it waits, once the previous runtime's cleanup
        // completes (RadioSession2.complete starts the pending attempt).
        AppSupport startup = new AppSupport(this, restoredState);
        // The intent the activity was started with waits for the attach, which hands it on once
        // (a newer intent given before then takes its place).
        SyncSession startupSession = new SyncSession(application.processEvents, startup);
        startupSession.ready = true;
        StartupAttempt attempt = new StartupAttempt(false, new StartupCallback(new RadioStartup(startup)),
                startupSession);
        if (coordinator.first == request) {
            application.processEvents.startApplication(attempt);
        } else if (coordinator.second == request) {
            application.processEvents.timer = attempt;
        }
    }

    /**
     * The store of retained state owners. A store handed over by the previous instance across a
     * configuration change is taken up again, so its owners survive the recreation.
     */
    public final ModelStore registry() {
        if (modelStore == null) {
            Object retained = getLastNonConfigurationInstance();
            modelStore = retained instanceof ModelStore ? (ModelStore) retained : new ModelStore();
        }
        return modelStore;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return modelStore;
    }

    /**
     * Runs the teardown at most once, guarded by session.destroyed. super.onDestroy is called
     * last, after the runtime work.
     */
    @Override
    public final void onDestroy() {
        SyncSession session = syncSession;
        boolean changingConfigurations = isChangingConfigurations();
        boolean finishing = isFinishing();
        if (!session.destroyed) {
            session.destroyed = true;
            CleanupRequest request = session.cleanupRequest;
            if (request != null) {
                // The request is marked cancelled so a later hand-over can skip it. The waiting
                // slot is cleared only if it still holds this request, so a request queued by
                // another activity is left in place.
                request.cancelled = true;
                ValueTriple coordinator = (ValueTriple) request.coordinator;
                if (coordinator.second == request) {
                    coordinator.second = null;
                    // Only the waiting request has a pending startup attempt; it must not start.
                    ((BelletoApplication) getApplication()).processEvents.timer = null;
                }
            }
            // With a runtime attached, teardown goes through the lifecycle runner. Otherwise a
            // runtime that was handed over but never attached is closed directly.
            if (session.attached) {
                RuntimeLifecycle lifecycle = ((MainActivity) session.ui.activity).runtimeLifecycle;
                if (!lifecycle.destroyed) {
                    lifecycle.destroyed = true;
                    // Marking the lifecycle inactive comes before any action, so callbacks fired
                    // during teardown see it as stopped.
                    lifecycle.active = false;
                    // Order matters here. Hunting stops first, then the host is marked as
                    // destroying and the connection is invalidated, then dialogs and UI are
                    // closed, and closeRuntime runs last once nothing else uses the runtime.
                    lifecycle.run(new HostAction(lifecycle.host, 0), "Hunter stop");
                    lifecycle.run(new HostAction(lifecycle.host, 12), "markDestroying");
                    lifecycle.run(new LifecycleAction(lifecycle, 3), "connection invalidation");
                    lifecycle.run(new HostAction(lifecycle.host, 13), "closeStationOnboarding");
                    lifecycle.run(new HostAction(lifecycle.host, 14), "closeReadinessWizard");
                    lifecycle.run(new HostAction(lifecycle.host, 1), "closeQsoInteraction");
                    lifecycle.run(new HostAction(lifecycle.host, 15), "closeLogbookUi");
                    lifecycle.run(new HostAction(lifecycle.host, 16), "closeMainMenu");
                    lifecycle.run(new HostAction(lifecycle.host, 17), "closeAudioSlotFinder");
                    lifecycle.run(new HostAction(lifecycle.host, 18), "closeSafetyAlerts");
                    lifecycle.run(new HostAction(lifecycle.host, 3), "closeWatchUi");
                    lifecycle.run(new HostAction(lifecycle.host, 4), "dismissWaterfall");
                    lifecycle.run(new HostAction(lifecycle.host, 5), "clearTxOffsetToast");
                    lifecycle.run(new HostAction(lifecycle.host, 6), "clearCqResponse");
                    lifecycle.run(new HostAction(lifecycle.host, 7), "clearInboundCloseoutRetry");
                    lifecycle.run(new HostAction(lifecycle.host, 8), "consumeCqResponseWindow");
                    // A configuration change keeps the waterfall for the recreated activity, and
                    // finishing clears it. If neither applies, the waterfall is left as it is.
                    if (changingConfigurations) {
                        lifecycle.run(new HostAction(lifecycle.host, 9), "retain waterfall");
                    } else if (finishing) {
                        lifecycle.run(new HostAction(lifecycle.host, 10), "clear waterfall");
                    }
                    lifecycle.run(new HostAction(lifecycle.host, 11), "closeRuntime");
                }
            } else {
                RadioSession runtime = session.runtime;
                if (runtime != null) {
                    runtime.close(false);
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent for any later handling.
        setIntent(intent);
        SyncSession session = syncSession;
        if (session.attached && !session.destroyed) {
            session.ui.handleNewIntent();
            return;
        }
        // Before attach, the intent is only flagged as pending so it can be handled once the
        // runtime is attached. It is dropped if startup failed or the activity is destroyed.
        if (!session.failed && !session.destroyed) {
            session.intentPending = true;
        }
    }

    @Override
    public final void onPause() {
        SyncSession session = syncSession;
        // resumed is updated even when no runtime is attached, so a later attach sees the current
        // foreground state.
        session.resumed = false;
        if (session.attached && !session.destroyed) {
            RuntimeLifecycle lifecycle = ((MainActivity) session.ui.activity).runtimeLifecycle;
            if (!lifecycle.destroyed) {
                // Marked inactive before any pause action runs.
                lifecycle.active = false;
                lifecycle.run(new HostAction(lifecycle.host, 0), "Hunter stop");
                lifecycle.run(new LifecycleAction(lifecycle, 8), "watch pause");
                lifecycle.run(new HostAction(lifecycle.host, 20), "spot monitoring pause");
                lifecycle.run(new LifecycleAction(lifecycle, 9), "spots screen pause");
                lifecycle.run(new LifecycleAction(lifecycle, 10), "station persistence");
                lifecycle.run(new HostAction(lifecycle.host, 21), "clock pause");
                lifecycle.run(new HostAction(lifecycle.host, 1), "QSO dialog close");
                lifecycle.run(new LifecycleAction(lifecycle, 0), "TX hold");
                lifecycle.run(new HostAction(lifecycle.host, 2), "manual 73 cancellation");
                ValueTriple txState = lifecycle.host.activity.txState;
                // A transmission that is pending but not yet on the air also counts as
                // transmitting.
                boolean transmitting = ((TransmitTracker) txState.second).isTransmitting()
                        || ((TransmitTracker) txState.second).pending.active;
                // All three states are read before any stop action runs, so the TX abort decision
                // below uses the state as it was at pause.
                TuneWorkflow tune = lifecycle.host.activity.tuneWorkflow;
                boolean tuning = tune != null && tune.tuneState().isRunning();
                TuneWorkflow autoTune = lifecycle.host.activity.autoTuneWorkflow;
                boolean autoTuning = autoTune != null && autoTune.tuneState().isRunning();
                SwrSweepController sweep = lifecycle.host.activity.swrSweepController;
                boolean sweeping = sweep != null && sweep.sweepState().isRunning();
                if (tuning) {
                    lifecycle.run(new LifecycleAction(lifecycle, 1), "Tune stop");
                }
                if (autoTuning) {
                    lifecycle.run(new LifecycleAction(lifecycle, 2), "Auto Tune stop");
                }
                if (sweeping) {
                    lifecycle.run(new LifecycleAction(lifecycle, 4), "SWR Sweep stop");
                }
                // CQ is stopped on every pause, whatever else is running.
                lifecycle.run(new LifecycleAction(lifecycle, 6), "CQ stop");
                // A plain transmission is aborted only when no tune or sweep stop already ends it.
                if (transmitting && !tuning && !autoTuning && !sweeping) {
                    lifecycle.run(new LifecycleAction(lifecycle, 7), "TX abort");
                }
                // With background receive on, receiving goes on behind the foreground service
                // while the app is away.
                if (preferences.getBoolean("background_receive", false)) {
                    startForegroundService(new Intent(this, BackgroundReceiveService.class));
                }
            }
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        SyncSession session = syncSession;
        // Set before the attach check so the flag is right even when the runtime attaches later.
        session.resumed = true;
        if (session.attached && !session.destroyed) {
            session.ui.resume();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        SyncSession session = syncSession;
        ActivityUiController ui = session.ui;
        // Only an attached UI has live view state to write. Before attach, the state handed to
        // onCreate is passed through unchanged, so it survives a recreation that happens before
        // the runtime arrives.
        if (session.attached) {
            LocalCacheStore stateCache = ((MainActivity) ui.activity).uiStateCache;
            MainViewHolder holder = ((MainActivityBridge) stateCache.delegate).activity.views;
            TransientSpotsPanel transientSpots = holder.transientSpots;
            bundle.putBoolean("activity_transient_spots_open", transientSpots != null && transientSpots.openSpots != null);
            WorkspaceController workspace = holder.workspace;
            if (workspace != null) {
                HashMap tabSelections = workspace.tabs;
                if (workspace.currentView instanceof WorkspacePage.SectionBuilder) {
                    // The live tab of the current page is written into workspace.tabs
                    // before the loop below, so it replaces any stale entry. This changes the
                    // workspace map as well as the bundle.
                    tabSelections.put(workspace.currentKey(), ((WorkspacePage.SectionBuilder) workspace.currentView).selectedIndex);
                }
                bundle.putString("workspace.destination", workspace.selected.name());
                bundle.putString("workspace.page", RadioUtil.destinationName(workspace.subIndex));
                bundle.putString("workspace.spots.return", workspace.requested.name());
                bundle.putString("workspace.spots.returnPage", RadioUtil.destinationName(workspace.stepIndex));
                // Each tab is stored under "workspace.tab." plus its page key. For example, page
                // key "x" with tab 2 becomes "workspace.tab.x" = 2.
                for (String key : (Set<String>) tabSelections.keySet()) {
                    bundle.putInt("workspace.tab." + key, (Integer) tabSelections.get(key));
                }
                bundle.putString("workspace.filter", ((TrafficFilter) ((LocalCacheStore) ((FilterPanel) workspace.filterSource.panel)
                        .selection).delegate).name());
                SettingsDraft settingsDraft = ((MainActivity) ((ActivityUiController) workspace.host.ui).activity).views
                        .settingsDraft;
                List savedValues = settingsDraft.savedValues;
                // A draft is written only when savedValues is non-null and the current values
                // differ from it. An unchanged draft writes nothing.
                if (savedValues != null && !savedValues.equals(settingsDraft.currentValues())) {
                    ArrayList<String> values = new ArrayList<>();
                    Iterator iterator = settingsDraft.currentValues().iterator();
                    // The draft is saved only when no value exceeds 512 characters.
                    while (true) {
                        if (!iterator.hasNext()) {
                            bundle.putStringArrayList("workspace.settingsDraft", values);
                            break;
                        }
                        String value = (String) iterator.next();
                        if (value.length() > 512) {
                            break;
                        }
                        values.add(value);
                    }
                }
            }
            // The manual QSO form goes into its own nested bundle under "manual_qso_form", and
            // only when a form and its state source both exist.
            LogbookView form = holder.manualQso;
            if (form != null) {
                FormSnapshotSource source = (FormSnapshotSource) form.formState;
                if (source != null) {
                    ManualQsoForm snapshot = (ManualQsoForm) source.get();
                    StationContext station = snapshot.station;
                    Bundle formBundle = new Bundle();
                    Activation activation = (Activation) station.activation;
                    formBundle.putString("station_call", (String) station.call);
                    formBundle.putString("station_grid", (String) station.grid);
                    formBundle.putLong("opened_at", station.openedAt);
                    formBundle.putString("activity_id", activation.id);
                    ProgramId program = activation.program;
                    String empty = "";
                    // A null program is saved as an empty string, never as null.
                    formBundle.putString("activity_program", program == null ? "" : program.id);
                    formBundle.putLong("activity_start", activation.startAt);
                    formBundle.putLong("activity_end", activation.endAt);
                    formBundle.putBoolean("activity_comment", activation.comment);
                    formBundle.putBoolean("activity_qrz", activation.qrz);
                    formBundle.putBoolean("activity_qrz_set", activation.qrzSet);
                    ArrayList<Bundle> referenceBundles = new ArrayList<>();
                    // Each reference becomes its own Bundle, with enums saved by name() and the
                    // ordinal kept, so the list order can be rebuilt.
                    for (ActivationReference reference : (List<ActivationReference>) activation.references) {
                        Bundle referenceBundle = new Bundle();
                        referenceBundle.putString("program", reference.program.id);
                        referenceBundle.putString("reference", reference.reference);
                        referenceBundle.putString("name", reference.label);
                        referenceBundle.putDouble("latitude", reference.latitude);
                        referenceBundle.putDouble("longitude", reference.longitude);
                        referenceBundle.putString("jurisdiction", reference.gridSquare);
                        referenceBundle.putString("verification", reference.verification.name());
                        referenceBundle.putString("provenance", reference.note);
                        referenceBundle.putString("origin", reference.source.name());
                        referenceBundle.putInt("ordinal", reference.order);
                        referenceBundles.add(referenceBundle);
                    }
                    formBundle.putParcelableArrayList("activity_references", referenceBundles);
                    formBundle.putString("submission_id", snapshot.submissionId);
                    formBundle.putString("callsign", snapshot.callsign);
                    formBundle.putString("start_date", snapshot.startDate);
                    formBundle.putString("start_time", snapshot.startTime);
                    formBundle.putString("end_date", snapshot.endDate);
                    formBundle.putString("end_time", snapshot.endTime);
                    RadioMode mode = snapshot.mode;
                    // A null mode or band is saved as an empty string.
                    formBundle.putString("mode", mode == null ? "" : mode.name());
                    Band band = snapshot.band;
                    formBundle.putString("band", band != null ? band.name() : empty);
                    formBundle.putString("frequency", snapshot.frequency);
                    formBundle.putString("grid", snapshot.grid);
                    formBundle.putString("contact_state", snapshot.contactState);
                    formBundle.putString("contact_county", snapshot.contactCounty);
                    formBundle.putString("contact_country", snapshot.contactCountry);
                    formBundle.putString("contact_dxcc", snapshot.contactDxcc);
                    formBundle.putString("sent", snapshot.sent);
                    formBundle.putString("received", snapshot.received);
                    formBundle.putBoolean("sent_edited", snapshot.sentEdited);
                    formBundle.putBoolean("received_edited", snapshot.receivedEdited);
                    formBundle.putBoolean("end_edited", snapshot.endEdited);
                    formBundle.putBoolean("state_edited", snapshot.stateEdited);
                    formBundle.putBoolean("start_edited", snapshot.startEdited);
                    // programs and references are parallel lists: index i of each comes from the
                    // same map entry. For example, entry (P, "R1") at index 0 gives programs[0] =
                    // P.code and references[0] = "R1".
                    ArrayList<String> programs = new ArrayList<>();
                    ArrayList<String> references = new ArrayList<>();
                    for (Map.Entry entry : (Set<Map.Entry>) snapshot.programReferences.entrySet()) {
                        programs.add(((ProgramId) entry.getKey()).id);
                        references.add((String) entry.getValue());
                    }
                    formBundle.putStringArrayList("programs", programs);
                    formBundle.putStringArrayList("references", references);
                    bundle.putBundle("manual_qso_form", formBundle);
                }
            }
            // The waterfall is kept after the bundle is written (MainActivity.lastSpectrumFrame, which
            // the restore falls back to), and the return skips the pass-through of the restored state.
            stateCache.publishWaterfallSnapshot();
            return;
        }
        // savedState is the copy made in onCreate. It is null on a fresh start, and then nothing
        // extra is written.
        Bundle savedState = (Bundle) ui.savedState;
        if (savedState != null) {
            bundle.putAll(savedState);
        }
    }

    // The operation simulator (app.belleto.app.debug) runs with this activity as its host when the
    // activity's intent names its action or carries its request extra (the intent handling hands
    // the intent on); its summary is written to the artifact file in the app's files.
    public final OperationSimulationGateway operationSimulation = OperationSimulationFactory.create(this,
            "app.belleto.app.debug.RUN_OPERATION_SIMULATION", "app.belleto.app.debug.extra.RUN_OPERATION_SIMULATION",
            "app.belleto.app.debug.extra.HEADLESS", "belleto-operation-simulation.txt");

    @Override
    public boolean finishing() {
        return isFinishing();
    }

    @Override
    public boolean receiveLoopRunning() {
        return receiver != null && receiver.running;
    }

    // The radio monitor is the radio session's readiness, which the "radio monitor" shutdown step
    // clears too.
    @Override
    public boolean radioMonitorRunning() {
        return radioSession != null && radioSession.isEnabled();
    }

    @Override
    public File filesDirectory() {
        return getFilesDir();
    }

    @Override
    public String timestamp(long milliseconds) {
        return ((ActivityBinding) controllers.ui).formatStamp(milliseconds);
    }

    @Override
    public void startReceiveLoop() {
        ((DecodeQueue) components.decodeQueue).startDecoding();
    }

    @Override
    public void stopReceiveLoop() {
        if (receiver != null) {
            receiver.stop();
        }
    }

    @Override
    public void startRadioMonitor() {
        ((RuntimeServiceHub) services.runtime).refreshRadio(false);
    }

    @Override
    public void stopRadioMonitor() {
        if (radioSession != null) {
            radioSession.stop(false);
        }
    }

    @Override
    public void startBackground(String name, Runnable task) {
        new Thread(task, name).start();
    }

    @Override
    public void diagnostic(String message) {
        ((ActivityBinding) controllers.ui).log(message);
    }

    @Override
    public void showRunningMessage() {
        ((ActivityBinding) controllers.ui).showStatus("Operation simulation running; radio receive is paused.");
    }

    @Override
    public void showReport(OperationSimulationGateway.Report report) {
        ((ActivityBinding) controllers.ui).showAlert(report.passed ? "Operation simulation passed" : "Operation simulation failed",
                report.operationSummary + "\n" + report.pressureSummary + "\n" + report.audioSummary);
    }
}
