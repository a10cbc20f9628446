package unnamed;

/** Told the TX window an ADIF import ended on, after the post-import refresh has run. */
public interface WindowCallback {
    void accept(TxWindow window);
}
