/*
 * Turns a transmit message into PCM through the native encoder, either on the caller's thread or
 * on one background worker. generatePcm checks its input and returns the stored PCM when the
 * trimmed message, mode and frequency repeat. Otherwise it encodes and stores the new result. It
 * is synchronized, so the two cache fields are only touched under the Encoder's monitor.
 * encodeAsync puts a task on the worker, displacing one that is still waiting, and returns an
 * adapter over a CompletableFuture.
 */
package app.belleto.app;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.SessionAdapter;
import unnamed.Clock;
import unnamed.NamedThreadFactory;
import unnamed.AsyncLookupTask;
import unnamed.CancelPropagatingTask;
import unnamed.FtMode;
import unnamed.StationKey;
import unnamed.AudioChunk;

public final class Encoder implements AutoCloseable {
    /**
     * Single worker with one pending slot; a newer request replaces a queued one.
     */
    public final ThreadPoolExecutor executor;
    public StationKey lastRequest;
    public short[] lastPcm;

    public Encoder() {
        // One task runs and one may wait. A third is rejected by AbortPolicy, which encodeAsync
        // turns into a replacement.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(1),
                new NamedThreadFactory(4),
                new ThreadPoolExecutor.AbortPolicy());
    }

    @Override
    public void close() {
        // Tasks that never started are cancelled without interrupting, instead of being silently
        // dropped.
        for (Runnable removed : executor.shutdownNow()) {
            if (removed instanceof Future<?> future) {
                future.cancel(false);
            }
        }
    }

    public final synchronized AudioChunk generatePcm(String message, FtMode mode, int txFrequencyHz) {
        if (message == null || message.trim().isEmpty()) {
            throw new IllegalArgumentException("FTx message is empty.");
        }
        if (mode == null) {
            throw new IllegalArgumentException("Digital mode is required.");
        }
        String normalized = message.trim();
        StationKey key = new StationKey(mode.nativeId, txFrequencyHz, normalized);
        // A repeat returns the same array, not a copy, with encodeMs 0 and the cached flag set.
        if (key.equals(lastRequest) && lastPcm != null) {
            return new AudioChunk(lastPcm, 0L, true);
        }

        long t0 = Clock.monotonicMs();
        short[] pcm = NativeDecoder.generateTxPcm(normalized, mode.nativeId, txFrequencyHz);
            
        long encodeMs = Clock.monotonicMs() - t0;

        // Empty native output throws before the cache fields change, so a failed encode is never
        // served from the cache.
        if (pcm == null || pcm.length == 0) {
            throw new IllegalStateException("Native encoder returned empty PCM.");
        }
        lastRequest = key;
        lastPcm = pcm;
        return new AudioChunk(pcm, encodeMs, false);
    }

    public final SessionAdapter encodeAsync(String message, FtMode mode, int txFrequencyHz) {
        final ThreadPoolExecutor target = executor;
        final CompletableFuture<AudioChunk> future = new CompletableFuture<>();
        final FutureTask<AudioChunk> task = new CancelPropagatingTask(new AsyncLookupTask(
                this, future, message, mode, txFrequencyHz), future);
        try {
            target.execute(task);
        } catch (RejectedExecutionException rejected) {
            // After shutdown the rejection is final. Otherwise the queue is full, so the waiting
            // task is polled out and cancelled, and this one is submitted in its place.
            if (target.isShutdown()) {
                task.cancel(false);
                throw rejected;
            }
            Runnable removed = target.getQueue().poll();
            if (removed instanceof Future<?> previous) {
                previous.cancel(false);
            }
            try {
                target.execute(task);
            } catch (RuntimeException | LinkageError replacementRejected) {
                task.cancel(false);
                throw replacementRejected;
            }
        } catch (RuntimeException | LinkageError rejected) {
            task.cancel(false);
            throw rejected;
        }
        return new SessionAdapter(future);
    }

}
