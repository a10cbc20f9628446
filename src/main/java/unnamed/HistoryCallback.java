package unnamed;

public class HistoryCallback {
}
