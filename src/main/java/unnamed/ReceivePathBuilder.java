package unnamed;

import app.belleto.app.Decoder;
import app.belleto.app.MainActivity;
import app.belleto.app.PskReporterUploader;

/**
 * The receive path's part of the runtime attach (AppSupport.initializeApp): the continuous receive
 * loop over the activity's receive capture (RigPoller), the decoder it queues each window's
 * stages on, the admission and decode pipeline the receive host reads (exchangeBuilder,
 * captureHost, sessionHolder.decodeEngine) and the decode list the decoded windows are shown in.
 * The startup's permission step starts the loop (PermissionSequence.startRadioServices) and the
 * "receive loop", "decode engine" and "recorder" shutdown steps stop it.
 */
public final class ReceivePathBuilder {
    private ReceivePathBuilder() {
    }

    public static void build(MainActivity activity) {
        ActivityBinding binding = (ActivityBinding) activity.controllers.ui;
        // The operating screen's receive host: the decode workflow and the layout reach it there.
        ReceiveHostAdapter receiveHost = (ReceiveHostAdapter) activity.components.decodeQueue.receiveHost;
        // The receive capture of the radio's USB audio (stereo), feeding the input meter.
        if (activity.rigPoller == null) {
            activity.rigPoller = new RigPoller(new ReferenceHolder(activity.audioCapture),
                    new MainActivityTask2(activity, 0), 2);
        }

        // The decoder on the app clock; its window ring is the trace the loop and the admission
        // write their window notes to. A window the full queue turns away is logged.
        if (activity.decoder == null) {
            activity.decoder = new Decoder(new TypedLongSupplier(3, binding));
            // Its workers run from here on, until the "decode engine" step closes it.
            activity.decoder.running = true;
        }
        Decoder decoder = activity.decoder;
        decoder.listener = (job, code) -> receiveHost.log("RX decode " + (code == 1 ? "rejected" : "evicted")
                + ": mode=" + job.mode.label + " window=" + DateFormatters.formatShort(job.windowStart)
                + " stage=" + job.stage.name());

        // The one spot tracker serves as the decode admission filter (the queue's band and mode)
        // and as the record of decoded windows the decode list and history read.
        activity.spotTracker = activity.spots;
        activity.decodeFilter = activity.spots;

        // What a window is decoded and applied with: the hash cache, the station queue and the
        // QSO state, and the operating context the station queue and QSO session hold.
        DecodeContext context = new DecodeContext();
        context.queue = activity.queue;
        context.session = activity.qsoSession;
        DecodePipeline pipeline = new DecodePipeline(decoder,
                new ComponentHub(new HashCache(), null, activity.queue, activity.qsoRecorder), context, activity.settings);
        // Replies go out at the start of the slot that follows the decoded window.
        activity.sessionHolder.decodeEngine = new RadioDecodeEngine(receiveHost, activity.settings, pipeline, 0L,
                activity.qsoRecorder);
        // The admission layout (ReceiveHostAdapter.enqueueDecode, ActionConsumer3 kind 20): the
        // window trace, the pipeline and the receive host.
        activity.exchangeBuilder = new ExchangeBuilder(decoder.reporter, pipeline, receiveHost);
        // The PSK Reporter link a decoded window is reported through (when the operator turns
        // the upload on); its notes go to the activity log.
        if (activity.pskReporter == null) {
            activity.pskReporter = new PskReporterClient(new PskReporterUploader(), receiveHost::log);
        }
        // The capture host's post-TX recovery watch; the audio is trusted half a second after
        // the radio is back in RX (FT8's slot slack).
        activity.captureHost = new ComponentHub(activity.rigPoller, new RecoveryWatch(FtMode.FT8.maxSlackMs),
                null, null);

        // Each captured final window's peak is checked for clipping against the radio's
        // receive-audio calibration.
        if (activity.clippingMonitor == null) {
            activity.clippingMonitor = new ClippingMonitor(binding.bridge, activity, new CalibrationState());
        }

        // The continuous receive loop on the app clock over the same capture, TX coordinator,
        // receive host and window trace. Its state is the activity's radio: the rig state the CAT
        // poll reads (mode and direction), the capture's audio monitor and the CW receiver, whose
        // blocks go to the same decoder.
        if (activity.radio == null) {
            activity.radio = new RadioOperatingController((Object) null, null, null, null, null);
            activity.radio.modeSource = activity.radio.directionSource = new RigStateSource();
            activity.radio.monitorHolder = new MonitorHolder(new AudioMonitor(activity.rigPoller));
        }
        if (activity.receiver == null) {
            activity.receiver = new ReceiveLoop(activity.rigPoller, null, activity.txCoordinator,
                    new TypedLongSupplier(3, binding), null, receiveHost, decoder.reporter, activity.radio);
            activity.radio.cwReceiver = new CwReceiver(activity.receiver, new TypedLongSupplier(3, binding),
                    new LocalCacheStore(0, decoder));
        }
        activity.radioSession.ticker = activity.receiver;
        // The deferred QSO start a tapped decode row schedules: the QSO recorder's pending start,
        // the TX controller's keying and owner, the station queue.
        activity.runtimeServices = new RuntimeServiceHub(new IntervalBinding(activity.qsoRecorder,
                activity.txController, activity.queue), activity.session);

        // A shown window with new CQs or replies redraws the candidate panels and the status
        // through the TX-lock hub on the activity's bridge.
        activity.components.hub = activity.controllers.runtimeHub;

        // The decode list: the list form of the panel, redrawn when a decoded window is shown.
        // Its rows are made on the activity in the screen's colours and read the station queue
        // and the screen state from their controller.
        if (activity.ui.decodePanel == null) {
            ThemeColors colors = activity.views.colorPalette;
            activity.ui.decodePanel = new QrzLogbookPanel(activity, colors, 0,
                    new RadioOperatingController(activity, colors, activity.queue, new ScreenState(binding), null));
        }

        // The decode list's rows: a shown window (bridge.refreshDecodes) asks the presentation
        // scheduler for a DECODES update, which republishes the filtered decodes of the spot
        // tracker's windows into the list, from the station queue, the QSO session and the TX
        // state, under the traffic filter the operator picked (all traffic to start with).
        if (activity.views.dialogManager == null) {
            activity.views.dialogManager = new PresentationScheduler(activity.handler, binding.bridge);
        }
        // The publisher reaches the main panel (the screen metrics) as controllers.panelController.
        activity.controllers.panelController = activity.services.panelController;
        if (activity.ui.setupPanel == null) {
            ResultPair2 stations = new ResultPair2(activity.queue, activity.qsoSession);
            RadioStatusPublisher publisher = new RadioStatusPublisher(
                    new CqTransmitBridge((TxAudioHost) activity.components.txHost), activity.queue, activity.spotTracker,
                    activity.qsoSession, stations, stations, binding, activity.components.decodeQueue,
                    activity.txCoordinator, activity.cycleController, new StatusFormatter());
            DecodePublisher decodes = new DecodePublisher();
            // The traffic filter is the decode list's own, which its filter buttons set.
            decodes.selection = activity.ui.decodePanel.deps;
            publisher.swrSection = decodes;
            activity.ui.setupPanel = publisher;
        }
    }
}
