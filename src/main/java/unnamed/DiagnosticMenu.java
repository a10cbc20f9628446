package unnamed;

public class DiagnosticMenu {
}
