package unnamed;

public class HistoryCursorSource {
}
