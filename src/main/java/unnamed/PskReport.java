package unnamed;

public class PskReport {
}
