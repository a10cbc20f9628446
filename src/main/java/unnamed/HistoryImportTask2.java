package unnamed;

public class HistoryImportTask2 {
}
