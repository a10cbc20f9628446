/*
 * Encodes a message to PCM through a native call and keeps only the most recent result. Calls are
 * synchronized on the encoder, so the single cached key and PCM pair is read and replaced as a
 * unit. A request that matches the cached trimmed message, protocol and frequency returns that PCM
 * without calling native code.
 */
package app.belleto.app;

import android.os.SystemClock;

import java.util.function.LongSupplier;

/** Thread-safe message-scoped cache in front of the native encoder. */
final class FtxEncoder {
    interface NativeBridge {
        short[] encode(String message, int protocol, float frequencyHz);
    }

    static final class Result {
        final short[] pcm;
        final long encodeMillis;
        final boolean cacheHit;

        Result(short[] pcm, long encodeMillis, boolean cacheHit) {
            this.pcm = pcm;
            this.encodeMillis = encodeMillis;
            this.cacheHit = cacheHit;
        }
    }

    /**
     * Value identity of one encode request; encode stores the message already trimmed.
     */
    private static final class Key {
        final String message;
        final int protocol;
        final int frequencyHz;

        Key(String message, int protocol, int frequencyHz) {
            this.message = message;
            this.protocol = protocol;
            this.frequencyHz = frequencyHz;
        }

        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Key)) return false;
            Key key = (Key) other;
            return protocol == key.protocol && frequencyHz == key.frequencyHz
                    && message.equals(key.message);
        }

        @Override public int hashCode() {
            int result = message.hashCode();
            result = 31 * result + protocol;
            return 31 * result + frequencyHz;
        }
    }

    private final NativeBridge nativeBridge;
    private final LongSupplier elapsedClock;
    /**
     * Both fields are set together, only after a non-empty native result, and clear resets them
     * together.
     */
    private Key cachedKey;
    private short[] cachedPcm;

    FtxEncoder() {
        this(NativeDecoder::generateTxPcm,
                () -> SystemClock.elapsedRealtime());
    }

    FtxEncoder(NativeBridge nativeBridge) {
        this(nativeBridge, () -> SystemClock.elapsedRealtime());
    }

    FtxEncoder(NativeBridge nativeBridge, LongSupplier elapsedClock) {
        if (nativeBridge == null) throw new IllegalArgumentException("Native encoder is required.");
        this.nativeBridge = nativeBridge;
        this.elapsedClock = elapsedClock;
    }

    synchronized Result encode(String message, DigitalMode mode, int frequencyHz) {
        if (message == null || message.trim().isEmpty()) {
            throw new IllegalArgumentException("FTx message is empty.");
        }
        if (mode == null) throw new IllegalArgumentException("Digital mode is required.");
        Key key = new Key(message.trim(), mode.protocol, frequencyHz);
        // A hit returns the cached array itself with an encodeMillis of 0, so every hit and the
        // original caller share one array.
        if (key.equals(cachedKey) && cachedPcm != null) {
            return new Result(cachedPcm, 0L, true);
        }
        long start = elapsedClock.getAsLong();
        short[] pcm = nativeBridge.encode(key.message, key.protocol, key.frequencyHz);
        long elapsed = elapsedClock.getAsLong() - start;
        // Throwing here leaves the previous cache entry in place.
        if (pcm == null || pcm.length == 0) {
            throw new IllegalStateException("Native encoder returned empty PCM.");
        }
        cachedKey = key;
        cachedPcm = pcm;
        return new Result(pcm, elapsed, false);
    }

    synchronized void clear() {
        cachedKey = null;
        cachedPcm = null;
    }
}
