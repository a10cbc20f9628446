package unnamed;

public class ExportTask {
}
