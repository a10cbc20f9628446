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

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
