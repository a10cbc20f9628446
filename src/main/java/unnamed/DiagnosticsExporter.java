package unnamed;

public class DiagnosticsExporter {
}
