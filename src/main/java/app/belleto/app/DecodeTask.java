package app.belleto.app;

import java.util.concurrent.Callable;

import unnamed.PortSettings;
import unnamed.Clock;
import unnamed.DecodeHistory;
import unnamed.CalibrationRequest;
import unnamed.AudioSample;
import unnamed.Options;
import unnamed.ActivityBinding;
import unnamed.FtMode;
import unnamed.DecodeJob;

/**
 * Background decode of a FINAL request, run on the decoder's handoff executor and bounded by
 * the work budget that is left before the given deadline.
 */
public final class DecodeTask implements Callable {

    public final CalibrationRequest request;
    public final Decoder owner;
    public final long deadline;

    /**
     * The deadline is an absolute time on the same clock as source.nowMs(); the work budget is
     * derived from the time left until it.
     */
    public DecodeTask(Decoder owner, CalibrationRequest request, long deadline) {
        this.owner = owner;
        this.request = request;
        this.deadline = deadline;
    }

    @Override
    public final Object call() {
        final CalibrationRequest request = this.request;
        final DecodeJob rigSnap = request.rig;
        final int minLevel = request.minLevel;
        final int maxLevel = request.maxLevel;
        final PortSettings port = request.port;
        final long deadline = this.deadline;
        final FtMode mode = rigSnap.mode;
        final ActivityBinding source = (ActivityBinding) owner.runtime.source;
        final DecodeHistory cache = owner.cache;

        // A budget of zero or less skips the native decode and returns an incomplete result with
        // empty output.
        final int maxWork = cache.workBudget(port, mode, deadline - source.nowMs());

        if (maxWork <= 0) {
            return new Options(false, false, 0, 0L, "", null);
        }

        // With a hint the decode window is narrowed to maxLevel +/- minLevel.
        final boolean lateEntry = Decoder.isLateWindow(request);
        // Both bounds are clamped to 200..3000: maxLevel 250, minLevel 100 gives 200..350 rather
        // than 150..350.
        final int decodeMinMs = lateEntry ? Math.max(200, maxLevel - minLevel) : 200;
        final int decodeMaxMs = lateEntry ? Math.min(3000, maxLevel + minLevel) : 3000;
        final long t0 = Clock.monotonicMs();
        final AudioSample audio = rigSnap.audio;
        final String result = NativeDecoder.decodePcmConfigured(
                audio.pcm, audio.timestamps, 48000, mode.nativeId, decodeMinMs, decodeMaxMs,
                port.depth, !lateEntry, maxWork, lateEntry, rigSnap.receiveStartMs,
                // A hinted decode centres DT on attempts (ms) with sampleCount (ms) as its tolerance.
                lateEntry ? request.attempts : 0,
                lateEntry ? request.sampleCount : request.toneHz,
                request.label, request.detail, request.mode, rigSnap.config.values.clone());
            
        final long decodeMs = Clock.monotonicMs() - t0;
        
        // A negative elapsed time is reported as 0.
        return new Options(true, lateEntry, maxWork, Math.max(0L, decodeMs), result, null);
    }
}
