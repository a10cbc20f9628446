/*
 * Holds one captured PCM window with its mode, capture start time and decode stage; only
 * decodeQueuedElapsedMillis may change after construction.
 */
package app.belleto.app;

final class CapturedWindow {
    final DigitalMode mode;
    final long captureStartMillis;
    final ContinuousAudioCapture.PcmWindow capture;
    final DecodeStage stage;
    long decodeQueuedElapsedMillis;

    CapturedWindow(DigitalMode mode, long captureStartMillis, ContinuousAudioCapture.PcmWindow capture,
            DecodeStage stage) {
        this.mode = mode;
        this.captureStartMillis = captureStartMillis;
        this.capture = capture;
        this.stage = stage;
    }
}
