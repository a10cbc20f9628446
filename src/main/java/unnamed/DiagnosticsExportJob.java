package unnamed;

public class DiagnosticsExportJob {
}
