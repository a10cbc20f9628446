package unnamed;

/** The receive audio capture as the setup panel last saw it. */
public final class RxAudioState {
    public final boolean running;

    public RxAudioState(boolean running) {
        this.running = running;
    }
}
