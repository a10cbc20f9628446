package unnamed;

public class PendingWriter {
}
