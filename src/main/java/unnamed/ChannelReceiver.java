/*
 * Receives values for an iterator over a segmented channel by claiming cells through the channel's
 * shared receive counter. receiveSuspend first looks for a value left in result by an earlier
 * call. If there is none, it loops: it stops if the channel is closed, claims the next counter,
 * locates its segment and cell, and acts on what updateCell reports. A cell that would suspend is
 * offered again with this receiver as waiter while cont holds the completion source, and onEvent
 * passes the cell's location on to that source.
 */
package unnamed;

/**
 * Iterator-side receiver of a segmented channel; registers itself as the waiter
 * on a cell when it has to suspend.
 */
public final class ChannelReceiver implements EventListener {
    public final BufferedChannel channel;
    /**
     * Set just before this receiver is offered as a cell's waiter. Cleared again when a value or
     * the close is delivered directly instead.
     */
    public CompletionSource cont;
    /**
     * EMPTY when no value is held, CLOSED once the channel was seen closed, or otherwise a
     * received value that makes the next receiveSuspend return true without touching the channel.
     */
    public Object result = ChannelSentinels.EMPTY;

    public ChannelReceiver(BufferedChannel channel) {
        this.channel = channel;
    }

    /**
     * A null cont means no receive is registering, so the event is dropped.
     */
    @Override
    public void onEvent(ListHead ev, int index) { CompletionSource c = cont; if (c != null) c.onEvent(ev, index); }

    /**
     * Returns whether another value is available, suspending until one is
     * delivered or the channel is closed.
     */
    public Object receiveSuspend(SuspendStateMachine continuation) {
        Object result = this.result;
        boolean hasNext = true;
        if (result == ChannelSentinels.EMPTY || result == ChannelSentinels.CLOSED) {
            BufferedChannel channel = this.channel;
            ChunkNode segment = (ChunkNode) BufferedChannel.headUpdater.get(channel);
            while (true) {
                // The close check runs before every claim, so a closed channel ends the iteration:
                // a close cause is rethrown unchecked, and otherwise hasNext becomes false.
                if (channel.isClosedForReceive()) {
                    this.result = ChannelSentinels.CLOSED;
                    Throwable cause = channel.getCloseCause();
                    if (cause != null) {
                        throw sneakyThrow(cause);
                    }
                    hasNext = false;
                    break;
                }
                // getAndIncrement uses up a ticket even if this attempt fails, so every retry
                // claims a fresh one. A ticket of 2 * SEGMENT_SIZE + 5 maps to segment 2, cell 5.
                long counter = BufferedChannel.counterUpdater.getAndIncrement(channel);
                long i = counter / ChannelSentinels.SEGMENT_SIZE;
                int j = (int) (counter % ChannelSentinels.SEGMENT_SIZE);
                ChunkNode cellSegment;
                if (segment.id != i) {
                    cellSegment = channel.findSegment(i, segment);
                    // A null segment sends the loop back to claim a fresh ticket, still searching
                    // from the current segment.
                    if (cellSegment == null) continue;
                } else {
                    cellSegment = segment;
                }
                Object cellResult = channel.updateCell(cellSegment, j, counter, null);
                // Without a waiter, updateCell is not expected to report DONE; this path raises a
                // state message and returns null.
                if (cellResult == ChannelSentinels.DONE) {
                    SpotClient.raiseStateMessage("unreachable");
                    return null;
                }
                if (cellResult == ChannelSentinels.RETRY) {
                    // The segment's prev link is cleared only when this ticket is below the
                    // senders count, and the next search starts from the cell's segment.
                    if (counter < channel.getSendersCount()) cellSegment.clearPrev();
                    segment = cellSegment;
                    continue;
                }
                if (cellResult == ChannelSentinels.SUSPEND) {
                    // The source is created and stored in cont before the second updateCell,
                    // because onEvent reads cont once this receiver is the waiter.
                    CompletionSource source = AdifParser.createSource(ActivationUtils.intercepted(continuation));
                    suspended:
                    {
                        try {
                            this.cont = source;
                            Object suspendResult = channel.updateCell(cellSegment, j, counter, this);
                            // DONE means this receiver was installed as the cell's waiter; onEvent
                            // hands the cell's location to the source and nothing is stored in
                            // result.
                            if (suspendResult == ChannelSentinels.DONE) {
                                onEvent(cellSegment, j);
                            } else {
                                if (suspendResult == ChannelSentinels.RETRY) {
                                    if (counter < channel.getSendersCount()) cellSegment.clearPrev();
                                    ChunkNode retrySegment = (ChunkNode) BufferedChannel.headUpdater.get(channel);
                                    // This is the same claiming loop as above, but every cell is
                                    // offered with this receiver as waiter, and a close completes
                                    // the source instead of throwing.
                                    while (true) {
                                        if (channel.isClosedForReceive()) {
                                            CompletionSource waiter = this.cont;
                                            this.cont = null;
                                            this.result = ChannelSentinels.CLOSED;
                                            Throwable closeCause = channel.getCloseCause();
                                            if (closeCause == null) {
                                                // Completing with FALSE or a Failure breaks out
                                                // before source.resume, so the caller sees either no
                                                // next value or the close cause.
                                                waiter.complete(Boolean.FALSE);
                                                break suspended;
                                            }
                                            waiter.complete(new Failure(closeCause));
                                            break suspended;
                                        }
                                        long retryCounter = BufferedChannel.counterUpdater.getAndIncrement(channel);
                                        long retryId = retryCounter / ChannelSentinels.SEGMENT_SIZE;
                                        int retryCell = (int) (retryCounter % ChannelSentinels.SEGMENT_SIZE);
                                        ChunkNode retryTarget;
                                        if (retrySegment.id != retryId) {
                                            retryTarget = channel.findSegment(retryId, retrySegment);
                                            if (retryTarget == null) {
                                                continue;
                                            }
                                        } else {
                                            retryTarget = retrySegment;
                                        }
                                        Object retryResult = channel.updateCell(retryTarget, retryCell, retryCounter, this);
                                        if (retryResult == ChannelSentinels.DONE) {
                                            onEvent(retryTarget, retryCell);
                                            break suspended;
                                        }
                                        if (retryResult == ChannelSentinels.RETRY) {
                                            if (retryCounter < channel.getSendersCount()) retryTarget.clearPrev();
                                            retrySegment = retryTarget;
                                            continue;
                                        }
                                        if (retryResult == ChannelSentinels.SUSPEND) {
                                            throw new IllegalStateException("unexpected");
                                        }
                                        retryTarget.clearPrev();
                                        this.result = retryResult;
                                        this.cont = null;
                                        break;
                                    }
                                } else {
                                    cellSegment.clearPrev();
                                    this.result = suspendResult;
                                    this.cont = null;
                                }
                                // This is reached only after a value was stored in result, so
                                // resuming with TRUE reports that a next value exists.
                                source.resume(Boolean.TRUE);
                            }
                        } catch (Throwable t) {
                            // Any failure while registering cancels the source before it
                            // propagates.
                            source.cancel();
                            throw t;
                        }
                    }
                    return source.getResult();
                }
                // Any other outcome is the received value: it is kept for the caller and the
                // segment's prev link is cleared.
                cellSegment.clearPrev();
                this.result = cellResult;
                break;
            }
        }
        return hasNext;
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
