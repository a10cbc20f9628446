/*
 * Gathers radio operations around six untyped fields whose contents depend on which constructor
 * built the instance: device scanning and selection restore, QSO queue queries, status output and
 * the antenna form. Each method casts fields to the types one constructor stores, so an instance
 * supports only the methods that match its constructor. buildInventory produces an ActionContext
 * of the kind applyScan consumes, which writes it into the session's device lists, the adapters,
 * saved selections and the status log. Queue queries read QsoQueueManager state under its monitor,
 * and the post-scan redraw is deferred to the main thread through post.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.belleto.app.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Pairing of constructors and methods: the RadioInventory one backs applyScan, buildInventory and
 * dpToPx; the operating one with the bridge backs acceptCall, snapshotState, notifyStatus,
 * getSyncTime, isQsoLogged, collectQsoRecords and listQsos; the persistence one backs logError,
 * acknowledgeEdit and runSafely; the audio setup one backs isDeviceUsable and currentSession; the
 * measurement one backs showDistance and dpToPx. Calling any other method meets a failed cast or a
 * null field.
 */
public final class RadioDeviceController {
    /**
     * Non-final like qsoController and audioManager, so callers can replace it after construction;
     * showDistance depends on that.
     */
    public Object controller;
    public final Object useCardCorners;
    public Object qsoController;
    public final Object qsoLauncher;
    public final Object usbManager;
    public Object audioManager;
    // The RadioSession that USB commands are run through (set by the audio setup constructor).
    public Object activityLauncher;

    /**
     * Registers six launchers with the activity, each callback wrapped with a fixed integer
     * argument and paired with a LauncherContract; the returned handles fill every field except
     * activityLauncher.
     */
    public RadioDeviceController(final MainActivity activity, final MainActivityCallback usbCallback,
            final MainActivityCallback audioCallback, final MainActivityCallback spotEditCallback, final MainActivityCallback dataCallback,
            final MainActivityCallback respondCallback, final MainActivityCallback updateDataCallback) {
        useCardCorners = activity.registerLauncher(
            new ConsumerCallback(usbCallback, 3), new LauncherContract(3));
        qsoController = activity.registerLauncher(
            new ConsumerCallback(audioCallback, 4), new LauncherContract(2));
        qsoLauncher = activity.registerLauncher(
            new ConsumerCallback(spotEditCallback, 5), new LauncherContract(1));
        usbManager = activity.registerLauncher(
            new ConsumerCallback(dataCallback, 5), new LauncherContract(1));
        audioManager = activity.registerLauncher(
            new TaskRunner2(23, respondCallback), new LauncherContract(0));
        controller = activity.registerLauncher(
            new TaskRunner2(24, updateDataCallback), new LauncherContract(1));
    }

    /**
     * Persistence variant: the SessionAdapter built on the database goes into useCardCorners and
     * controller starts as an empty AtomicReference. A null source, window history or session, and
     * a null database, are all refused; logbookSink is stored unchecked, and logError tolerates it
     * being null.
     */
    public RadioDeviceController(final LogbookManager database, final QsoQueueManager source,
            final ReceiveWindowHistory configController, final QsoSession qsoSession,
            final QsoCommitter logbookSink) {
        final var callerThreadExecutor = new SessionAdapter(database);
        controller = new AtomicReference<>();
        if (source == null || configController == null || qsoSession == null) {
            Log2.fail("QSO mutation dependencies are required.");
            // throw null raises a NullPointerException, so construction ends here if Log2.fail
            // returns.
            throw null;
        }
        useCardCorners = callerThreadExecutor;
        this.qsoController = source;
        this.qsoLauncher = configController;
        this.usbManager = qsoSession;
        this.audioManager = logbookSink;
        if (database == null) {
            Log2.fail("QSO mutation persistence is required.");
            throw null;
        }
    }

    public RadioDeviceController(final Context context, final CqTransmitBridge spotter) {
        // Layout variant: a ButtonPool of 5, the context, a new vertical LinearLayout on that
        // context and the spotter bridge fill four fields.
        usbManager = new ButtonPool(5);
        this.qsoController = context;
        useCardCorners = new LinearLayout(context);
        this.qsoLauncher = spotter;
        ((LinearLayout) useCardCorners).setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Scan variant; usbSource and audioSource may be null, since buildInventory then loads those
     * lists without a supplier.
     */
    public RadioDeviceController(final RadioInventory spotFoundHandler,
            final RadioPanelController activeStationRepository, final Activity context,
            final UsbManager usbSource, final AudioManager audioSource,
            final RadioSession dependencies) {
        controller = spotFoundHandler;
        qsoController = activeStationRepository;
        useCardCorners = context;
        this.qsoLauncher = usbSource;
        this.usbManager = audioSource;
        audioManager = dependencies;
    }

    /**
     * Operating variant: the bridge in useCardCorners serves the queue queries and status,
     * rateLimiter in controller the call acceptance, qsoStore in audioManager the status
     * notification.
     */
    public RadioDeviceController(final MainActivityBridge bridge, final NetworkClockSync audioBackend,
            final ActivationController modeEngine, final ActivityValueSupplier slotTimer,
            final ClockHost qsoStore, final RadioOperatingController rateLimiter) {
        useCardCorners = bridge;
        this.qsoController = audioBackend;
        this.qsoLauncher = modeEngine;
        this.usbManager = slotTimer;
        this.audioManager = qsoStore;
        this.controller = rateLimiter;
    }

    /**
     * Measurement variant: showDistance reads the unit from usbManager, but here controller is
     * null and qsoController holds selectedRig, so both must be replaced before it is called.
     */
    public RadioDeviceController(final Activity context, final ThemeColors selectedRig,
            final RadioOperatingController usbManager, final MeasurementSystem usbMonitor,
            final DispatchTask5 audioStateSource) {
        useCardCorners = context;
        this.qsoController = selectedRig;
        this.qsoLauncher = usbManager;
        this.usbManager = usbMonitor;
        this.audioManager = audioStateSource;
    }

    public RadioDeviceController(final RadioSession session, final AudioLevels audioConfig,
            final RuntimeServiceHub audioRouter, final UsbManager usbManager,
            final ScopedTasks audioCallback, final MainActivityBridge bridge) {
        // Every dependency except the bridge is required.
        if (session == null || audioConfig == null || audioRouter == null || usbManager == null
                || audioCallback == null) {
            Log2.fail("Radio audio setup dependencies are required.");
            throw null;
        }
        // The session goes into both useCardCorners, which isDeviceUsable reads, and
        // activityLauncher, which currentSession reads.
        useCardCorners = session;
        this.activityLauncher = session;
        this.qsoController = audioConfig;
        this.qsoLauncher = audioRouter;
        this.usbManager = usbManager;
        this.audioManager = audioCallback;
        this.controller = bridge;
    }

    /** Device list and station updates are applied on the main thread, after the current message. */
    public static void post(Runnable task) {
        // A Handler is created per call; even on the main thread the task is queued, never run
        // inline.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(task);
    }

    /** The RadioSession of the audio setup constructor, which keeps it in activityLauncher. */
    public final RadioSession currentSession() {
        // Null for instances from any other constructor, since only the audio setup one sets
        // activityLauncher.
        return (RadioSession) this.activityLauncher;
    }

    /**
     * Discards any RuntimeException or LinkageError from the task; other Errors still propagate.
     */
    public static void runQuietly(final Runnable slotAwareHandler) {
        try {
            slotAwareHandler.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * True only when the selector accepts the caller. With replyAfterTxEnd false a message the
     * controller already handled is refused up front; with true that check is skipped and the
     * selector alone decides. The note is written only after a successful selection.
     */
    public boolean acceptCall(final DataRecord selectedStation, final boolean replyAfterTxEnd) {
        final RadioOperatingController controller = (RadioOperatingController) this.controller;
        final CqMessage ownedMessage = selectedStation.owner;
        if (!replyAfterTxEnd && controller.isHandled(ownedMessage)) {
            return false;
        }
        // The QSO host keeps its selector in second, where Hunter reads it too.
        final boolean selected = ((QsoSelector) controller.second)
            .selectByOperator(ownedMessage, CallDirection.THEY_CALLED_US, false);
        if (selected) {
            // The QSO host keeps its session in third; the chosen station's note goes there, as
            // Hunter sets it after an automatic selection.
            ((QsoSession) controller.third).setNote(selectedStation.label, selectedStation.note);
        }
        return selected;
    }

    public OperatingContext snapshotState() {
        final MainActivityBridge bridge = ((MainActivityBridge) useCardCorners);
        final QsoQueueManager queue = bridge.activity.queue;
        final long slotStart;
        // Only slotStart is read under the queue monitor; mode, window and slot are read
        // afterwards without it and may reflect a later moment.
        synchronized (queue) {
            slotStart = queue.slotStart;
        }
        final FtMode mode = bridge.currentMode();
        final SpotWindow filter = bridge.activity.clockSync.currentWindow();
        // The decode history's time, that of its current window: the live clock would make every
        // snapshot differ, and the hunter would stop at its first check.
        final long currentTimeMillis = filter == null ? 0L : filter.timestamp;
        final int slot = bridge.currentSlot();
        return new OperatingContext(slotStart, mode, filter, currentTimeMillis, slot);
    }

    /**
     * Order: detect a changed device set, replace the session lists, record summaries and
     * findings, refill the adapters, restore saved selections, optionally echo a report, then
     * refresh routing and notify the clock host; refreshAll goes to every logAndJoin and gates the
     * report.
     */
    public void applyScan(final ActionContext inventory, final boolean refreshAll) {
        final RadioInventory repository = (RadioInventory) this.controller;
        try {
            final var snap = DeviceSnapshot.capture((LogbookRepository) inventory.devices,
                new SwitchFunction(2, repository.panel));
            // The redraw goes through post, so it runs later on the main thread rather than during
            // this scan.
            if (!snap.equals(repository.lastSnapshot)) {
                // A changed device set redraws the radio status panel.
                post(repository.panel.host::refreshStatus);
            }
            repository.lastSnapshot = snap;
        } catch (RuntimeException | LinkageError ignored) {
            // Clearing the snapshot after a failed capture makes the next successful capture
            // unequal to it, so that scan always redraws.
            repository.lastSnapshot = null;
        }

        final var lists = (LogbookRepository) inventory.devices;
        // The session's three lists (USB, RX audio, TX audio in that order) are the ones
        // RadioSession.snapshotLists copies for the device selectors.
        final BandLists deviceLists = (BandLists) repository.session.store.client;
        // The three lists are cleared and refilled while holding their container's monitor, so
        // code locking the same object never sees one half replaced.
        synchronized (deviceLists) {
            deviceLists.settings.clear();
            deviceLists.settings.addAll((List) lists.first);
            deviceLists.session.clear();
            deviceLists.session.addAll((List) lists.second);
            deviceLists.cache.clear();
            deviceLists.cache.addAll((List) lists.third);
        }
        // true marks the USB summary and false the audio summary.
        repository.recordInventoryChange((String) inventory.usbSummary, true);
        repository.recordInventoryChange((String) inventory.audioSummary, false);
        // Each findings list is merged with the stored value through logAndJoin, which also
        // receives refreshAll, and the result replaces the field.
        repository.usbDiagnostics = repository.logAndJoin(repository.usbDiagnostics,
            (List) inventory.usbDiagnostics, refreshAll);
        repository.rxFindings = repository.logAndJoin(repository.rxFindings,
            (List) inventory.rxFindings, refreshAll);
        repository.txFindings = repository.logAndJoin(repository.txFindings,
            (List) inventory.txFindings, refreshAll);

        // All three adapters are emptied before any is refilled, and the explicit notifications
        // follow only once every adapter holds its new labels.
        repository.usbAdapter.clear();
        repository.rxAdapter.clear();
        repository.txAdapter.clear();
        repository.usbAdapter.addAll((List) inventory.usbLabels);
        repository.rxAdapter.addAll((List) inventory.rxLabels);

        repository.txAdapter.addAll((List) inventory.txLabels);
        repository.usbAdapter.notifyDataSetChanged();
        repository.rxAdapter.notifyDataSetChanged();
        repository.txAdapter.notifyDataSetChanged();

        // Restore the saved USB device selection.
        final AudioRouteSelector selection =
            (AudioRouteSelector) repository.panel.host.host.activity.components.audioRouting;
        final List usbDevices = (List) selection.deviceLists().first;
        final String savedKey = selection.preferences.preferences.getString("usb_device_key", "");
        // A missing or empty saved key skips the search and leaves the spinner untouched.
        if (!savedKey.isEmpty()) {
            for (int i = 0; i < usbDevices.size(); i++) {
                final UsbDevice device = (UsbDevice) usbDevices.get(i);
                // The first device whose computed key equals the saved one is chosen, its list
                // index used as the spinner position; with no match the selection stays as it was.
                if (savedKey.equals(repository.panel.host.host.getUsbDeviceKey(device))) {
                    selection.usbSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Restore the saved audio selections.
        final AudioRouteSelector audioSelection = selection;
        final LogbookRepository current = audioSelection.deviceLists();
        final List rxDevices = (List) current.second;
        final SharedPreferences prefs = audioSelection.preferences.preferences;
        // contains is checked first so an absent preference passes null rather than the -1
        // default.
        AudioRouteSelector.selectById(audioSelection.rxSpinner, rxDevices,
            prefs.contains("rx_audio_id") ? Integer.valueOf(prefs.getInt("rx_audio_id", -1)) : null);
        AudioRouteSelector.selectById(audioSelection.txSpinner, (List) current.third,
            prefs.contains("tx_audio_id") ? Integer.valueOf(prefs.getInt("tx_audio_id", -1)) : null);
        final AudioDeviceInfo rxInfo = AudioRouteSelector.selectedDevice(audioSelection.rxSpinner, rxDevices);
        // The RX device shown after the restore above becomes the selected audio id; with nothing
        // selected the id is set to null.
        audioSelection.setSelectedAudioId(rxInfo != null ? Integer.valueOf(rxInfo.getId()) : null);

        if (refreshAll) {
            // An empty USB summary is replaced by a count line, e.g. "USB devices visible: 2" for
            // two scanned devices.
            repository.panel.host.host.appendStatus(((String) inventory.usbSummary).isEmpty()
                ? "USB devices visible: " + ((List) ((LogbookRepository) inventory.devices).first).size()
                : (String) inventory.usbSummary);
            final var it = ((List<String>) inventory.usbDetails).iterator();
            while (it.hasNext()) {
                final String message = it.next();
                repository.panel.host.host.appendStatus(message);
            }
            repository.panel.host.host.appendStatus(
                "RX audio inputs visible: " + ((List) inventory.rxLabels).size());
            repository.panel.host.host.appendStatus(
                "TX audio outputs visible: " + ((List) inventory.txLabels).size());
            // The audio summary is printed only when non-empty; unlike the USB line it has no
            // fallback.
            if (!((String) inventory.audioSummary).isEmpty()) {
                repository.panel.host.host.appendStatus((String) inventory.audioSummary);
            }
        }

        // These refreshes run on the calling thread, after all lists, adapters and selections
        // above are in place.
        final MainActivityBridge bridge = repository.panel.host.host;
        ((AudioRouteSelector) bridge.activity.components.audioRouting).refresh();
        ((ClockHost) bridge.activity.controllers.clockHost).onDevicesChanged();
    }

    /**
     * Appends to the bridge's status log, then tells the clock host a line was added.
     */
    public void notifyStatus(final String status) {
        ((MainActivityBridge) useCardCorners).appendStatus(status);
        ((ClockHost) audioManager).onStatusAppended();
    }

    public void showDistance(final ObserverConditions grid) {
        // The antenna form: usbManager holds the unit, controller the height field and
        // qsoController the antenna type spinner (the workspace page sets the last two).
        final MeasurementSystem unit = ((MeasurementSystem) this.usbManager);
        // Non-metric units show the height in feet: 10 m becomes 10 / 0.3048 = 32.81.
        final boolean metric = unit == MeasurementSystem.METRIC;
        final double displayed = metric ? grid.antennaHeightMeters : (grid.antennaHeightMeters / 0.3048);

        // One decimal is requested unless the unit is imperial or the value lies within 0.05 of a
        // whole number: metric 10.3 keeps one decimal, metric 10.02 gets none, imperial 32.81 gets
        // none.
        final boolean fractional = unit != MeasurementSystem.IMPERIAL
            && !(Math.abs(displayed - Math.rint(displayed)) < 0.05);
        ((EditText) this.controller).setText(
            Clock.format(displayed, fractional ? 1 : 0));
        ((Spinner) qsoController).setSelection(
            CodeUtils.zeroBasedIndex(grid.propagationMode));
    }

    /** An Icom radio (USB vendor 0x0C26) that the app may already open. */
    public static boolean isIcomDevice(final UsbDevice device, final UsbManager manager) {
        // A null device or manager yields false; permission is only checked, never requested.
        return device != null && manager != null && device.getVendorId() == 0x0C26
                && manager.hasPermission(device);
    }

    public boolean isDeviceUsable(final UsbDevice device) {
        final var session = (RadioSession) useCardCorners;
        // The session must be both enabled and active before USB permission is even asked about.
        if (device == null || !session.isEnabled() || !session.isActive()) {
            return false;
        }
        return ((UsbManager) usbManager).hasPermission(device);
    }

    public void acknowledgeEdit(final AtomicBoolean completed,
            final ActionConsumer target, final EditAck caller) {
        // compareAndSet lets only the first call on a given flag run the consumer, even across
        // threads; the flag stays set when the consumer throws, so a failed acknowledgement is
        // logged and not retried.
        if (completed.compareAndSet(false, true)) {
            try {
                target.accept(caller);
            } catch (RuntimeException | LinkageError ignored) {
                logError("QSO edit acknowledgement consumer unavailable.");
            }
        }
    }

    public void logError(final String message) {
        // Any runtime failure, including a null committer or host, is swallowed so logging cannot
        // break the caller.
        try {
            ((QsoCommitter) this.audioManager).host.logInfoToFile(message);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }


    public long getSyncTime() {
        final QsoQueueManager queue = ((MainActivityBridge) useCardCorners).activity.queue;
        // Read under the queue monitor, as the other queue readers here do.
        synchronized (queue) {
            return queue.syncTime;
        }
    }

    /**
     * Each list loads through OperatorUtils with a null supplier when its manager is missing.
     * Every USB device gets a label, a multi-line dump of interfaces and endpoints, and
     * pipe-separated diagnostic lines; RX and TX audio devices get labels and findings against the
     * session's active routes.
     */
    public ActionContext buildInventory() {
        final var context = ((Activity) useCardCorners).getApplicationContext();
        final var usbManager = (UsbManager) this.qsoLauncher;
        final var audioManager = (AudioManager) this.usbManager;
        final var activeStation = ((RadioSession) this.audioManager).audioRoutes();

        final var usbSupply = OperatorUtils.loadDeviceList("USB", usbManager == null
            ? null : new UsbDeviceListSupplier(usbManager, 1));
        // Both the RX and TX loads depend on the AudioManager; the USB load depends only on the
        // UsbManager.
        final var rxSupply = OperatorUtils.loadDeviceList("Audio input", audioManager == null
            ? null : new AndroidEnvProbe(context, 2));
        final var txSupply = OperatorUtils.loadDeviceList("Audio output", audioManager == null
            ? null : new AndroidEnvProbe(context, 3));
        // Lists are kept in the order USB, RX, TX and read back below as first, second and third.
        final LogbookRepository lists = new LogbookRepository(
            (List) usbSupply.primary, (List) rxSupply.primary, (List) txSupply.primary);
        final List<AudioDeviceInfo> txDevices = (List<AudioDeviceInfo>) lists.third;
        final List<AudioDeviceInfo> rxDevices = (List<AudioDeviceInfo>) lists.second;
        final List<UsbDevice> usbDevices = (List<UsbDevice>) lists.first;
        final List<String> usbAudioCandidates = new ArrayList<>(usbDevices.size());
        final List<String> usbAudioDetails = new ArrayList<>(usbDevices.size());
        for (final UsbDevice device : usbDevices) {
            usbAudioCandidates.add(UsbAudioUtils.describeUsbDevice(device));
            final StringBuilder details = new StringBuilder("\n");
            details.append(UsbAudioUtils.describeUsbDevice(device))
                .append("\n  class/sub/proto=")
                .append(device.getDeviceClass())
                .append("/")
                .append(device.getDeviceSubclass())
                .append("/")
                .append(device.getDeviceProtocol())
                .append("\n");
            for (int interfaceIndex = 0; interfaceIndex < device.getInterfaceCount(); interfaceIndex++) {
                final UsbInterface usbInterface = device.getInterface(interfaceIndex);
                details.append("  interface ")
                    .append(interfaceIndex)
                    .append(" id=")
                    .append(usbInterface.getId())
                    .append(" class/sub/proto=")
                    .append(usbInterface.getInterfaceClass())
                    .append("/")
                    .append(usbInterface.getInterfaceSubclass())
                    .append("/")
                    .append(usbInterface.getInterfaceProtocol())
                    .append(" endpoints=")
                    .append(usbInterface.getEndpointCount())
                    .append("\n");
                for (int endpointIndex = 0; endpointIndex < usbInterface.getEndpointCount(); endpointIndex++) {
                    final UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
                    // This dump prints addresses in unpadded hex (5 shows as 0x5), and any
                    // direction other than 128, the IN flag, shows as OUT.
                    details.append("    endpoint ")
                        .append(endpointIndex)
                        .append(" addr=0x")
                        .append(Integer.toHexString(endpoint.getAddress()))
                        .append(" type=")
                        .append(endpoint.getType())
                        .append(" dir=")
                        .append(endpoint.getDirection() == 128 ? "IN" : "OUT")
                        .append(" maxPacket=")
                        .append(endpoint.getMaxPacketSize())
                        .append("\n");
                }
            }
            usbAudioDetails.add(details.toString());
        }

        final List<String> rxInputs = new ArrayList<>(rxDevices.size());
        final List<String> txOutputs = new ArrayList<>(txDevices.size());
        for (final AudioDeviceInfo device : rxDevices) {
            rxInputs.add(AlignmentWindow.describe(device));
        }
        for (final AudioDeviceInfo device : txDevices) {
            txOutputs.add(AlignmentWindow.describe(device));
        }

        final String scanDetailText = (String) usbSupply.secondary;
        // The RX detail text is used unless empty, and only then the TX one.
        final String audioDetailText =
            ((String) rxSupply.secondary).isEmpty()
                ? (String) txSupply.secondary : (String) rxSupply.secondary;
        final List<String> usbScanDiagnostics = new ArrayList<>();
        usbScanDiagnostics.add("USB|event=INVENTORY|count="
            + usbDevices.size());
        // Null entries are skipped, but i still counts them, so deviceIndex matches the position
        // in the USB list.
        for (int i = 0; i < usbDevices.size(); i++) {
            final var device = usbDevices.get(i);
            if (device == null) {
                continue;
            }
            usbScanDiagnostics.add("USB|event=DEVICE|index=" + i + "|"
                + CallsignFormatter.describeUsbDevice(device, usbManager));
            for (int interfaceIndex = 0;
                    interfaceIndex < device.getInterfaceCount();
                    interfaceIndex++) {
                final UsbInterface usbInterface = device.getInterface(interfaceIndex);
                usbScanDiagnostics.add(CodeUtils.appendPair(i, interfaceIndex,
                        "USB|event=INTERFACE|deviceIndex=", "|interfaceIndex=", "|id=")
                    .append(usbInterface.getId()).append("|class=")
                    .append(usbInterface.getInterfaceClass())
                    .append("|subclass=")
                    .append(usbInterface.getInterfaceSubclass())
                    .append("|protocol=")
                    .append(usbInterface.getInterfaceProtocol())
                    .append("|endpointCount=")
                    .append(usbInterface.getEndpointCount())
                    .toString());
                for (int endpointIndex = 0;
                        endpointIndex < usbInterface.getEndpointCount();
                        endpointIndex++) {
                    final UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
                    // The address is masked to one byte and padded to two hex digits: 0x81 prints
                    // as 0x81 and 5 as 0x05; Locale.US keeps the digits ASCII.
                    final StringBuilder line = CodeUtils.appendPair(i, interfaceIndex,
                            "USB|event=ENDPOINT|deviceIndex=", "|interfaceIndex=", "|endpointIndex=")
                        .append(endpointIndex).append("|address=")
                        .append(String.format(Locale.US, "0x%02X",
                            endpoint.getAddress() & 0xFF))
                        .append("|direction=");
                    final int direction = endpoint.getDirection();
                    // 128 and 0 are the platform's IN and OUT values; anything else is printed as
                    // its number.
                    line.append(direction == 128 ? "IN"
                            : direction == 0 ? "OUT" : Integer.toString(direction))
                        .append("|type=");
                    final int type = endpoint.getType();
                    // Types 0 to 3 are the platform's control, isochronous, bulk and interrupt
                    // endpoint types; other values print as numbers.
                    usbScanDiagnostics.add(line
                        .append(type == 0 ? "CONTROL"
                            : type == 1 ? "ISOCHRONOUS"
                            : type == 2 ? "BULK"
                            : type == 3 ? "INTERRUPT" : Integer.toString(type))
                        .append("|maxPacket=")
                        .append(endpoint.getMaxPacketSize())
                        .append("|interval=")
                        .append(endpoint.getInterval())
                        .toString());
                }
            }
        }
        // The diagnostics list is wrapped as unmodifiable before it leaves the method.
        final List<String> immutableDiagnostics = Collections.unmodifiableList(usbScanDiagnostics);

        // Findings for the receive and transmit audio lists.
        final var usbAudioFindings = CallsignFormatter.audioFindings("RX", rxDevices, activeStation);
        // Both findings lists are judged against the same active routes read from the session at
        // the start.
        final var usbTxAudioFindings = CallsignFormatter.audioFindings("TX", txDevices, activeStation);
        return new ActionContext(lists, scanDetailText, audioDetailText,
            usbAudioCandidates, usbAudioDetails, rxInputs, txOutputs, immutableDiagnostics,
            usbAudioFindings, usbTxAudioFindings);
    }

    public int dpToPx(final int dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * ((Activity) useCardCorners).getResources().getDisplayMetrics().density);
    }

    /**
     * True when the task completes; a runtime or linkage failure is logged by its simple class
     * name only and reported as false.
     */
    public boolean runSafely(final Runnable slotAwareHandler) {
        try {
            slotAwareHandler.run();
            return true;
        } catch (RuntimeException | LinkageError error) {
            logError("Saved QSO edit controller refresh failed: "
                + error.getClass().getSimpleName());
            return false;
        }
    }

    public long elapsedSince(final long recordedAt) {
        // Clamped at zero, so a record stamped after the current clock reading, e.g. now 1000 and
        // recordedAt 1500, gives 0 rather than -500.
        return Math.max(0L, Clock.now() - recordedAt);
    }

    /**
     * False when the call has no queue entry; the time is read before taking the queue monitor,
     * the lookup and schedule check under it.
     */
    public boolean isQsoLogged(final String callSign) {
        final MainActivityBridge bridge = (MainActivityBridge) useCardCorners;
        final QsoQueueManager queue = bridge.activity.queue;
        final long currentTime = bridge.currentTime();
        synchronized (queue) {
            final RadioQso entry = queue.entriesByCall.get(callSign);
            // The entry keeps its slot parity in operatorId (CqMessage copies it as slot).
            return entry != null && queue.scheduleFor(entry).isLogged(
                entry.operatorId, currentTime, entry.mode);
        }
    }

    /**
     * Collects the stations eligible for an answer at activeTxSlot, sorted by QsoComparator, as an
     * unmodifiable list of DataRecords; filtering, sorting and building all hold the queue
     * monitor.
     */
    public List<DataRecord> collectQsoRecords(final long activeTxSlot, final long minEligibleAt) {
        final MainActivityBridge bridge = (MainActivityBridge) useCardCorners;
        final QsoQueueManager queue = bridge.activity.queue;
        final var ranker = bridge.replyPolicy();

        // Both passes run under the queue lock.
        synchronized (queue) {
            final var records = new ArrayList<RadioQso>();
            for (final RadioQso entry : queue.entriesByCall.values()) {
                // Only stations heard strictly after minEligibleAt remain; one heard exactly at
                // the cutoff is dropped.
                if (entry.lastHeardTime <= minEligibleAt) {
                    continue;
                }
                final var schedule = queue.scheduleFor(entry);
                // A station must be heard after both the last send and the last log: heard 100,
                // sent 120, logged 90 compares 100 with 120 and is skipped.
                if (schedule.heardAt <= Math.max(
                        schedule.sentAt, schedule.loggedAt)) {
                    continue;
                }
                if (queue.isIgnored(entry.callsign)
                        || queue.filter.rejects(
                        entry, activeTxSlot)) {
                    continue;
                }
                final RadioQso calledStation = entry.copy();
                if (calledStation == null) {
                    continue;
                }
                final FrameKind kind = calledStation.messageType;
                // AP_POLICY frames pass only while the queue allows them. Other kinds pass unless
                // restricted. A station not heard in its last two slots before the TX slot has
                // expired (isExpired takes a cutoff, not the TX slot, and would drop every one).
                if (!(kind == FrameKind.AP_POLICY
                        ? queue.isAutomatic() : !kind.reserved)
                        || OperatorUtils.isStaleRecord(
                        calledStation, activeTxSlot)) {
                    continue;
                }
                final FtMode activeMode = queue.band;
                // A station counts only when a band is set, its mode matches the band and
                // QsoSession3 accepts it.
                final boolean compatible = activeMode != null
                    && calledStation.ftMode == activeMode
                    && QsoSession3.isValid(calledStation);

                // A staged station is kept only if the queue can still find a reply for it under
                // the current mode, frequency and reply policy.
                if (compatible && queue.isStaged(entry)
                        && queue.findReply(CqMessage.from(calledStation), queue.mode,
                        queue.frequency, ranker) == null) {
                    continue;
                }
                if (compatible) {
                    records.add(calledStation);
                }
            }
            records.sort(new QsoComparator(0, activeTxSlot));
            final List<DataRecord> result = new ArrayList<>(records.size());
            for (final RadioQso record : records) {
                // The POTA and SOTA spots that are still fresh at the TX slot.
                final var currentSpot = record.isInPrimaryWindow(activeTxSlot)
                    ? record.primaryWindow : null;
                final var currentRecord = record.isInSecondaryWindow(activeTxSlot)
                    ? record.secondaryWindow : null;
                // The live entry is looked up again by callsign: staged ones get priority 2,
                // others 1, and its last heard time is reported rather than the copy's.
                final var staged = queue.entriesByCall.get(record.callsign);
                result.add(new DataRecord(CqMessage.from(record),
                    currentSpot == null ? "" : currentSpot.getLocationLabel(),
                    currentRecord == null ? "" : currentRecord.summaryText(),
                    queue.isStaged(staged) ? 2 : 1,
                    staged.lastHeardTime));
            }
            return Collections.unmodifiableList(result);
        }
    }

    /**
     * Returns the pending calls' entries at activeTxSlot in pendingCalls order, skipping keys with
     * no entry, then merges the log history after the queue monitor is released.
     */
    public List<CandidateRecord> listQsos(final long activeTxSlot) {
        // The activity's queue and its QSO log history, as the other QSO-list methods read them.
        final MainActivity activity = ((MainActivityBridge) useCardCorners).activity;
        final QsoQueueManager queue = activity.queue;
        final List<SpotRecord8> pending;
        synchronized (queue) {
            final var entries = new ArrayList<SpotRecord8>();
            for (final String key : queue.pendingCalls) {
                final SpotRecord8 entry = queue.entryFor(activeTxSlot, key);
                if (entry != null) {
                    entries.add(entry);
                }
            }
            pending = Collections.unmodifiableList(entries);
        }
        return CallsignFormatter.withHistory(pending, activity.history, activeTxSlot);
    }
}
