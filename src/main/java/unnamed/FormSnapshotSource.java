package unnamed;

/**
 * The live state of the manual QSO form: get() takes a snapshot of what the form holds now (a
 * ManualQsoForm), which MainActivity saves with the instance state.
 */
public interface FormSnapshotSource {
    Object get();
}
