package unnamed;

/**
 * Three values that travel together and can be replaced one by one. As the application's runtime
 * coordinator, first holds the request whose runtime is running, second the one request waiting
 * for it to shut down, and third a startup failure message; as an activity's TX state it holds
 * the QSO session, the transmit tracker and the audio capture.
 */
public final class ValueTriple {
    public Object first;
    public Object second;
    public Object third;

    public ValueTriple(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Makes request the running one. Only called while nothing runs (first is null); a request
     * that arrives while one runs waits in second instead.
     */
    public void begin(Object request) {
        if (first != null) {
            throw new IllegalStateException("A runtime request is already running.");
        }
        first = request;
    }

    /*
     * As the TX indicator's timeline (TxStatusView): first is the deque of finished segments,
     * second the running segment and third the meter reading of a confirmed transmission.
     */

    /** The transmitter went idle at now. */
    public void beginIdle(long now) {
        beginSegment(TxStatusView.IDLE, now, null);
    }

    /** The transmitter was keyed at now, with no meter confirmation yet. */
    public void beginTransmit(long now) {
        beginSegment(TxStatusView.TRANSMIT, now, null);
    }

    /** The radio's meter confirmed the transmission at now. */
    public void beginReception(long now, MeterReadings reception) {
        beginSegment(TxStatusView.RECEPTION, now, reception);
    }

    /**
     * Closes the running segment at now and starts one of kind, unless the running one is of that
     * kind already (then only the reading is updated). Finished segments are capped in number.
     */
    private synchronized void beginSegment(int kind, long now, MeterReadings reception) {
        TxStatusView.Segment running = (TxStatusView.Segment) second;
        third = reception;
        if (running != null && running.kind == kind) {
            return;
        }
        java.util.ArrayDeque finished = (java.util.ArrayDeque) first;
        if (running != null) {
            running.end = Math.max(running.start, now);
            finished.addLast(running);
            while (finished.size() > TxStatusView.MAX_SEGMENTS) {
                finished.removeFirst();
            }
        }
        second = new TxStatusView.Segment(kind, now);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
