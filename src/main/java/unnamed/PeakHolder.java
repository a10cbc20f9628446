package unnamed;

public class PeakHolder {
}
