/*
 * Moves PCM sample views from one producer to a daemon worker that calls a Sink. A ring of
 * reusable slots is indexed by two ever-increasing sequence counters. The producer fills the slot
 * at producerSequence modulo capacity and publishes it by advancing publishedSequence. The worker
 * delivers each slot up to that value, clears it and advances consumedSequence, which frees the
 * slot again. beginSegment flags the next accepted view as a segment start. After close, the
 * worker clears any remaining published slots without calling the sink, then exits.
 */
package app.belleto.app;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

/**
 * A lock-free, bounded handoff from a single producer thread to one worker.
 * A full queue drops the newest view instead of waiting.
 */
final class PcmTapQueue implements AutoCloseable {
    private static final int DEFAULT_CAPACITY = 8;

    /**
     * Called on the worker thread with the producer's own array; the slot's reference is cleared
     * as soon as the call returns or throws.
     */
    interface Sink {
        void onSamples(short[] samples, int offset, int count,
                       int sampleRate, boolean startsSegment);
    }

    private static final class Slot {
        short[] samples;
        int offset;
        int count;
        int sampleRate;
        boolean startsSegment;

        void clear() {
            samples = null;
            offset = 0;
            count = 0;
            sampleRate = 0;
            startsSegment = false;
        }
    }

    private final Slot[] slots;
    private final Sink sink;
    private final Thread worker;
    private final AtomicLong publishedSequence = new AtomicLong();
    private final AtomicLong consumedSequence = new AtomicLong();
    private final AtomicLong droppedCount = new AtomicLong();
    /**
     * producerSequence is used only on the producer thread and consumerSequence only on the
     * worker; the atomics are their cross-thread copies.
     */
    private long producerSequence;
    private long consumerSequence;
    private volatile boolean closed;
    private volatile boolean segmentPending;

    PcmTapQueue(String workerName, Sink sink) {
        this(DEFAULT_CAPACITY, workerName, sink);
    }

    PcmTapQueue(int capacity, String workerName, Sink sink) {
        if (capacity < 2)
            throw new IllegalArgumentException("capacity must be at least 2");
        if (sink == null)
            throw new IllegalArgumentException("sink is required");
        slots = new Slot[capacity];
        for (int index = 0; index < slots.length; index += 1)
            slots[index] = new Slot();
        this.sink = sink;
        // The worker starts here, is a daemon and is named "PCM tap" when no name is given.
        worker = new Thread(this::consume,
                workerName == null ? "PCM tap" : workerName);
        worker.setDaemon(true);
        worker.start();
    }

    void beginSegment() {
        if (!closed) segmentPending = true;
    }

    /**
     * Publishes a view of the given samples without copying them.
     * Only a single producer thread may call this method.
     */
    boolean offer(short[] samples, int offset, int count, int sampleRate) {
        if (closed || samples == null || offset < 0 || offset >= samples.length
                || count <= 0 || sampleRate <= 0) return false;
        // The count is clamped to what the array holds: length 100, offset 90 and count 20 deliver
        // 10 samples.
        int safeCount = Math.min(count, samples.length - offset);
        if (safeCount <= 0) return false;
        long consumed = consumedSequence.get();
        // The queue is full when the producer is a whole ring ahead: with capacity 8, 8 produced
        // and 0 consumed, 8 - 0 >= 8, so the view is dropped and counted.
        if (producerSequence - consumed >= slots.length) {
            droppedCount.incrementAndGet();
            return false;
        }
        Slot slot = slots[(int) (producerSequence % slots.length)];
        slot.samples = samples;
        slot.offset = offset;
        slot.count = safeCount;
        slot.sampleRate = sampleRate;
        // The pending segment flag goes to this view only; a dropped or rejected offer leaves it
        // set for the next accepted view.
        slot.startsSegment = segmentPending;
        if (segmentPending) segmentPending = false;
        // If close happened while the slot was being filled, the slot is cleared and never
        // published.
        if (closed) {
            slot.clear();
            return false;
        }
        producerSequence += 1L;
        // The slot fields are written before this ordered store, so the worker sees a filled slot
        // once it reads the new sequence; unpark wakes it if it is parked.
        publishedSequence.lazySet(producerSequence);
        LockSupport.unpark(worker);
        return true;
    }

    long droppedCount() {
        return droppedCount.get();
    }

    @Override public void close() {
        closed = true;
        worker.interrupt();
        LockSupport.unpark(worker);
    }

    private void consume() {
        try {
            while (true) {
                long published = publishedSequence.get();
                if (consumerSequence < published) {
                    Slot slot = slots[(int) (consumerSequence % slots.length)];
                    try {
                        // After close, published slots are still stepped through and cleared but
                        // not delivered.
                        if (!closed) {
                            sink.onSamples(slot.samples, slot.offset,
                                    slot.count, slot.sampleRate,
                                    slot.startsSegment);
                        }
                    } catch (RuntimeException ignored) {
                        // A monitor failure must not stop bounded consumption.
                    } finally {
                        // Runs even when the sink throws, so the slot is always freed and the
                        // producer can reuse it.
                        slot.clear();
                        consumerSequence += 1L;
                        consumedSequence.lazySet(consumerSequence);
                    }
                } else if (!closed) {
                    // park may return without an unpark, which is harmless because the loop checks
                    // the sequences again.
                    LockSupport.park(this);
                } else {
                    break;
                }
            }
        } finally {
            // Drops every sample reference when the worker exits.
            for (Slot slot : slots) slot.clear();
        }
    }
}
