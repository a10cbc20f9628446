package unnamed;

/** Registered with the live spot stream's registry; told each new stream state in order. */
public interface StreamObserver {
    void onStreamState(StreamState state);
}
