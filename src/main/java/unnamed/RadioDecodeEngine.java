package unnamed;

import app.belleto.app.Decoder;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The receive session's decode engine (MainSlots.decodeEngine): what ReceiveHostAdapter.decodeWindow
 * decodes and applies a window with. The station hub gives our callsign and the reply policy, the
 * pipeline the decoder, hub and operating context, responseOffset places the next transmit after
 * a window, qsoState is the QSO in progress, and rejectedTimings counts decision timings that the
 * delivery refused.
 */
public final class RadioDecodeEngine {
    // Work that must not hold up the decoder's queue or the UI thread (the station tally) runs on
    // one daemon thread, in the order it was handed over.
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "rx-decode-background");
        thread.setDaemon(true);
        return thread;
    });

    public final ReceiveHostAdapter host;
    public final RuntimeServiceHub station;
    public final DecodePipeline pipeline;
    public final long responseOffset;
    public final TxPolicy txPolicy;
    public final QsoRecorder qsoState;
    public final Decoder decoder;
    public final HashCache hashCache;
    public final AtomicLong rejectedTimings = new AtomicLong();

    public RadioDecodeEngine(ReceiveHostAdapter host, RuntimeServiceHub station, DecodePipeline pipeline,
                             long responseOffset, QsoRecorder qsoState) {
        this.host = host;
        this.station = station;
        this.pipeline = pipeline;
        this.responseOffset = responseOffset;
        this.txPolicy = new TxPolicy(station);
        this.qsoState = qsoState;
        this.decoder = (Decoder) pipeline.decoder;
        // The pipeline hub's first slot is the hash cache the decoder is given each window.
        this.hashCache = (HashCache) ((ComponentHub) pipeline.hub).first;
    }

    public static void runInBackground(Runnable task) {
        BACKGROUND.execute(task);
    }

    /** The decode queue's load, for the DT health line of a window of mode. */
    public String queueStatus(FtMode mode) {
        return String.format(Locale.US, "decodeQueue mode=%s waiting=%d dropped=%d evicted=%d rejected=%d",
                mode.label, decoder.executor.getQueue().size(), decoder.droppedTotal.get(),
                decoder.evicted.get(), decoder.rejected.get());
    }

    /**
     * Notes the published window under its mode, start and stage in the decoder's window history:
     * how many messages it gave, the native and parse times, and the QSO it was decoded for
     * (pending holds the request, the active call and the QSO context).
     */
    public void publishWindow(FtMode mode, SlotKind stage, long windowStart, ValueTriple pending, ClientContext result) {
        String activeCall = (String) pending.second;
        decoder.trace.setWindowNote(mode, windowStart, stage, "published: messages=" + result.results.decodes.size()
                + " native=" + result.nativeMillis + "ms parse=" + result.parseMillis + "ms qso="
                + (activeCall == null || activeCall.isEmpty() ? "-" : activeCall));
    }

    /**
     * The automatic reply policy, read from the settings at every question as AutoSequencer reads
     * it: any level but NONE sequences replies on its own; only FULL may also answer in a window
     * the radio did not reserve for a reply.
     */
    public static final class TxPolicy {
        public final RuntimeServiceHub settings;

        public TxPolicy(RuntimeServiceHub settings) {
            this.settings = settings;
        }

        public boolean isAutoSequence() {
            return settings.loadAutomationLevel() != OperatingMode.NONE;
        }

        public boolean allowsUnreserved() {
            return settings.loadAutomationLevel() == OperatingMode.FULL;
        }
    }
}
