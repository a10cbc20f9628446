package unnamed;

/** Something that buffers writes and can be told to write out what it holds now. */
public interface PendingWriter {
    void flush();
}
