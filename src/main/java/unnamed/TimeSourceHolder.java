package unnamed;

/**
 * Where the clock role of RuntimeServiceHub reads the current time from: the hub that provides
 * now(). Kept as a holder so the provider can be swapped while readers keep their reference.
 */
public final class TimeSourceHolder {
    public volatile Object provider;

    public TimeSourceHolder(Object provider) {
        this.provider = provider;
    }
}
