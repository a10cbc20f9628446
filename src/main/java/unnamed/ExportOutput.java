package unnamed;

/** Output of a running log export; closing it ends the export and frees the file. */
public interface ExportOutput extends AutoCloseable {
    @Override
    void close();
}
