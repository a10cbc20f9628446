package unnamed;

import java.util.List;

/**
 * One 100 ms block of CW receive audio, decoded on the decoder's worker. The receiver's sequence is
 * the tone tracker's stream id and the block's sample offset its position, so a dropped block
 * (which moves the sequence on) or a gap starts the decode afresh instead of joining across it.
 */
public final class CwBlock implements Runnable {
    public final CwReceiver receiver;
    public final long sessionId;
    public final AudioBlock block;
    public final long sampleOffset;
    public final long sequence;

    public CwBlock(CwReceiver receiver, long sessionId, AudioBlock block, long sampleOffset, long sequence) {
        this.receiver = receiver;
        this.sessionId = sessionId;
        this.block = block;
        this.sampleOffset = sampleOffset;
        this.sequence = sequence;
    }

    @Override
    public void run() {
        CwReceiver cw = receiver;
        // A block queued before CW receive stopped, the session changed or a later block was
        // dropped is stale: decoding it would join audio across a break.
        if (!cw.active || cw.sessionId != sessionId) {
            cw.drop("CW RX block discarded: session ended before decode");
            return;
        }
        if (cw.sequence != sequence) {
            cw.drop("CW RX block discarded: stream broke before decode");
            return;
        }
        List<SpotRecord7> tracks;
        synchronized (cw.tracker) {
            cw.tracker.process((int) block.sampleCount, sampleOffset, sequence, block.samples);
            tracks = cw.tracker.getTracks();
        }
        // The decoded text of each followed tone goes to the status line, where CW receive
        // reports its state; nothing is posted while no tone has text yet.
        StringBuilder line = new StringBuilder();
        for (SpotRecord7 track : tracks) {
            String text = track.comment.trim();
            if (!text.isEmpty()) {
                line.append(line.length() == 0 ? "CW RX: " : " \u00b7 ").append(text);
            }
        }
        if (line.length() > 0) {
            cw.source.postStatus(line.toString());
        }
    }
}
