package unnamed;

public class ExportOutput {
}
