package unnamed;

public class CallHistoryEntry {
}
