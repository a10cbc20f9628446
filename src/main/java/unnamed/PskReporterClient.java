package unnamed;

public class PskReporterClient {
}
