/*
 * Immutable pairing of a ChannelFlow with a ChannelProducer, both stored as passed in.
 */
package unnamed;

public final class ResultPair {
    public final ChannelFlow meta;
    public final ChannelProducer payload;

    public ResultPair(ChannelFlow meta, ChannelProducer payload) {
        this.meta = meta;
        this.payload = payload;
    }
}
