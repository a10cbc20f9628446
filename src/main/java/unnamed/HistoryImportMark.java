package unnamed;

public class HistoryImportMark {
}
