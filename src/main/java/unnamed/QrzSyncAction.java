package unnamed;

public class QrzSyncAction {
}
