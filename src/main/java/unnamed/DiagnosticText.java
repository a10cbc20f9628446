package unnamed;

/**
 * Text that diagnostics sections are appended to, such as a DiagnosticsReport.
 */
public interface DiagnosticText {
    void append(String text);
}
