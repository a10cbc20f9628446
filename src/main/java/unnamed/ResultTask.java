package unnamed;

/** Work run for the text it reports, e.g. a QSO deletion that answers with the backup written. */
public interface ResultTask {
    String runForResult();
}
