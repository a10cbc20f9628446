package unnamed;

/**
 * Decode-path work on a window's station tally, run off the decoder thread
 * (RadioDecodeEngine.runInBackground). Kind 7 writes the station update line of the window: what
 * the pass added, refreshed and heard.
 */
public final class TallyTask implements Runnable {
    public final RadioDecodeEngine engine;
    public final StationTally tally;
    public final SlotKind stage;
    public final int kind;

    public TallyTask(RadioDecodeEngine engine, StationTally tally, SlotKind stage, int kind) {
        this.engine = engine;
        this.tally = tally;
        this.stage = stage;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7:
                engine.host.log("Station update (" + stage.name() + "): +" + tally.newCq + " CQ / " + tally.refreshed
                        + " refreshed / " + tally.replies + " replies / " + tally.cqCandidates + " CQ candidates / "
                        + tally.cqReplies + " CQ replies / " + tally.stations + " stations");
                return;
            default:
                throw new IllegalStateException("Unknown tally task kind " + kind);
        }
    }
}
