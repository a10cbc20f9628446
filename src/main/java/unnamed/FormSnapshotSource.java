package unnamed;

public class FormSnapshotSource {
}
