package unnamed;

/** Receive state of one radio connection: its decode counters and the last status line shown. */
public final class RxState {
    public final RxCounters counters = new RxCounters();
    public volatile String lastMessage = "";
}
