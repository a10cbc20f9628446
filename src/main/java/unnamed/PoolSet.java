package unnamed;

/** The single writer connection and the reader connections of one database. */
public class PoolSet {
    public final Pool writer;
    public final Pool reader;

    public PoolSet(int readerCount) {
        this.writer = new Pool(1);
        this.reader = new Pool(readerCount);
    }
}
